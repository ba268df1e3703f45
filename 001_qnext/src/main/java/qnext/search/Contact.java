package qnext.search;

import java.io.Serializable;

/**
 * A user's profile as a user search returns it. Every field is text; the gender is "1" male,
 * "2" female or "", and the birth date reads yyyy.MM.dd.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String username;
    private String firstName;
    private String lastName;
    private String middleName;
    private String email;
    private String gender;
    private String dob;
    private String country;
    private String city;
    private String state;
    private String address;
    private String zip;
    private String home;
    private String business;
    private String cell;
    private String fax;
    private String emailShared;

    public Contact(String id, String username, String firstName, String lastName, String middleName,
            String email, String gender, String dob, String country, String city, String state,
            String address, String zip, String home, String business, String cell, String fax,
            String emailShared) {
        this.id = id;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.email = email;
        this.gender = gender;
        this.dob = dob;
        this.country = country;
        this.city = city;
        this.state = state;
        this.address = address;
        this.zip = zip;
        this.home = home;
        this.business = business;
        this.cell = cell;
        this.fax = fax;
        this.emailShared = emailShared;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getDob() {
        return dob;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getAddress() {
        return address;
    }

    public String getZip() {
        return zip;
    }

    public String getHome() {
        return home;
    }

    public String getBusiness() {
        return business;
    }

    public String getCell() {
        return cell;
    }

    public String getFax() {
        return fax;
    }

    /** "1" when others may find the user by the e-mail address, "0" when not, "" unknown. */
    public String getEmailShared() {
        return emailShared;
    }

    /**
     * The name the contact goes by: its user name (for an e-mail contact, the name its address
     * book gives).
     */
    public String getName() {
        return username == null ? "" : username;
    }

    private String password = null;

    /** The password of an e-mail contact's own account, when the user stored one. */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
