/*
 * Holds the profile and timing claims of a decoded token payload, filled by Jackson from JSON text
 * in getFrom. Jackson binds properties through the getters and setters, so the exp and iat claims
 * land in expires_at and issued_at. The epoch-second helpers expiresAt and issuedAt turn those
 * fields into UTC times.
 */
package com.misara.oauth;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class User implements Serializable {

    String name;
    String email;
    String username;

    private String nickname;
    private String picture;
    private String created_at;
    private long issued_at;
    private long expires_at;

    /**
     * Unknown properties are ignored, so extra claims in the payload do not break mapping;
     * malformed JSON surfaces as IOException.
     */
    static User getFrom(String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(String.valueOf(json), User.class);
    }

    /**
     * Claim values are epoch seconds; a payload without exp leaves the field at 0, which converts
     * to the epoch start.
     */
    public LocalDateTime expiresAt() {
        return LocalDateTime.ofEpochSecond(getExp(), 0, ZoneOffset.UTC);
    }

    public LocalDateTime issuedAt() {
        return LocalDateTime.ofEpochSecond(getIat(), 0, ZoneOffset.UTC);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public long getExp() {
        return expires_at;
    }

    public void setExp(long expires_at) {
        this.expires_at = expires_at;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getIat() {
        return issued_at;
    }

    public void setIat(long issued_at) {
        this.issued_at = issued_at;
    }

}
