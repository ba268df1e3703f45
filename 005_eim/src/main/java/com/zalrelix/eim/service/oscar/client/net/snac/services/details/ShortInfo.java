/*
 * Holds the short info of a user, as handed to DetailsListener.onShortInfoReceived, in values set
 * once by the constructor.
 */
package com.zalrelix.eim.service.oscar.client.net.snac.services.details;

/**
 * The short info of a user: nickname, first and last name, e-mail and whether adding needs an
 * authorization.
 */
public final class ShortInfo {
    private final String nickname;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final boolean authorizationRequired;

    public ShortInfo(final String nickname, final String firstName, final String lastName, final String email, final boolean authorizationRequired) {
        this.nickname = nickname;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.authorizationRequired = authorizationRequired;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // A null name or e-mail prints as null in this text, and authorizationRequired is not part
        // of it.
        return "ShortInfo: nickname=" + nickname + ", name=" + firstName + ' ' + lastName + ", email=" + email;
    }
}
