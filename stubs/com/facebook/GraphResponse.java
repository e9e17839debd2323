// Stand-in for Facebook's GraphResponse: the envelope of a GraphRequest's answer (the caller reads only the object).
package com.facebook;

public class GraphResponse {
}
