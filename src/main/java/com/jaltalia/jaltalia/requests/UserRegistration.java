package com.jaltalia.jaltalia.requests;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Registers a user: posts the sign-up fields as a form and returns the backend's answer.
 */
public class UserRegistration extends UserRequest {

    public UserRegistration(List<NameValuePair> params){
        super(null, params);
    }

    public String signIn(String url){
        return requestPost(url);
    }
}
