package com.evtelio.bike.pojo_https;

/**
 * Reply of registration_agreements: the agreement as HTML in content.
 */
public class RegistrationAgreements extends ApiResponse {

    private static final long serialVersionUID = 1L;

    private String content;

    public String getContent() {
        return content;
    }
}
