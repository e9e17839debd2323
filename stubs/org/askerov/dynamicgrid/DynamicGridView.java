// Stand-in for the drag-to-reorder grid library's DynamicGridView: in edit mode a touch drags the cell under it, moving
// it in the adapter over each cell it crosses (positions from pointToPosition); lifting drops it; undo moves the last drag back.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {
    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface OnDropListener {
        void onActionDrop();
    }

    private OnDragListener dragListener;
    private OnDropListener dropListener;
    private boolean editMode;
    private int dragPosition = INVALID_POSITION, dragStart, dragEnd;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        setNumColumns(((BaseDynamicGridAdapter<?>) adapter).columnCount);
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void setOnDropListener(OnDropListener listener) {
        dropListener = listener;
    }

    public void startEditMode(int position) {
        editMode = true;
        startDrag(position);
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * This stub reverses only the most recent drag and needs no undo switch, unlike the library,
     * which throws unless undo support has been enabled.
     */
    public void undoLastModification() {
        if (dragStart != dragEnd) {
            ((BaseDynamicGridAdapter<?>) getAdapter()).reorder(dragEnd, dragStart);
            dragEnd = dragStart;
        }
    }

    private void startDrag(int position) {
        dragPosition = dragStart = dragEnd = position;
        dragListener.onDragStarted(position);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!editMode) {
            return super.dispatchTouchEvent(event);
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (position != INVALID_POSITION) {
                    startDrag(position);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION && position != INVALID_POSITION && position != dragPosition) {
                    ((BaseDynamicGridAdapter<?>) getAdapter()).reorder(dragPosition, position);
                    dragListener.onDragPositionsChanged(dragPosition, position);
                    dragPosition = dragEnd = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    dragPosition = INVALID_POSITION;
                    dropListener.onActionDrop();
                }
                break;
        }
        return true;
    }
}
