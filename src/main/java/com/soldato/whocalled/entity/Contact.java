package com.soldato.whocalled.entity;

/**
 * A phone contact: its id in the contacts provider (0 when it is not saved), name, photo and
 * number.
 */
public class Contact {
    private long id;
    private final String name;
    private final String photoUri;
    private final String number;

    public Contact(String name, String photoUri, String number) {
        this.name = name;
        this.photoUri = photoUri;
        this.number = number;
    }

    public Contact(long id, String name, String photoUri, String number) {
        this(name, photoUri, number);
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getNumber() {
        return number;
    }
}
