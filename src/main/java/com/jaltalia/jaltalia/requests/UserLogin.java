package com.jaltalia.jaltalia.requests;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Signs a user in: posts the credentials as a form and returns the backend's answer.
 */
public class UserLogin extends UserRequest {

    public UserLogin(List<NameValuePair> params){
        super(null, params);
    }

    public String login(String url){
        return requestPost(url);
    }
}
