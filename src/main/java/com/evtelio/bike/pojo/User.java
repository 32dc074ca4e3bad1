package com.evtelio.bike.pojo;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The signed-in user as users/show returns it. gender is "1" for male and "0" for female;
 * profile_image_url is a server path. profile_image is only set locally, for an image to send
 * with the next update.
 */
public class User implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String nickname;
    private String signature;
    private String mobile;
    private String gender;
    private int gender_id;
    private String profile_image_url;
    private String profile_image;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGender_id(int gender_id) {
        this.gender_id = gender_id;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    public void setProfile_image_url(String profile_image_url) {
        this.profile_image_url = profile_image_url;
    }

    public String getProfile_image() {
        return profile_image;
    }

    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }

    /**
     * True once the user has been filled from the server, which always sends a nickname and an
     * avatar path.
     */
    public boolean hasData() {
        return !TextUtils.isEmpty(nickname) && profile_image_url != null;
    }

    @Override
    public User clone() {
        try {
            return (User) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
