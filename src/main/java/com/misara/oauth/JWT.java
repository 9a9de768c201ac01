package com.misara.oauth;

import com.sun.javafx.util.Utils;

import io.jsonwebtoken.ExpiredJwtException;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JWT {

    private String token;

    public JWT(String token) {
        this.token = token;
    }

    /**
     * @return the Duration until expiration. May be negative, if the token has
     * already expired
     */
    public Duration expiresIn() {
        // Both times are UTC LocalDateTime values, so no zone conversion is needed. A payload that
        // fails to parse yields exp 0, which gives a large negative result.
        LocalDateTime expiresAt = toUser().expiresAt();
        final LocalDateTime currentTime = LocalDateTime.now(ZoneId.of("UTC"));
        return Duration.between(currentTime, expiresAt);
    }

    /**
     * @param earlyExpirationOffset the Duration before actual expiration to consider the token expired
     * @return the Duration until expiration. May be negative, if the token has
     * already expired
     * @throws ExpiredJwtException if the current Date/time is after the token
     * expiration Date.
     */
    public Duration checkIfNearExpiration(Duration earlyExpirationOffset) throws ExpiredJwtException {
        long exp = toUser().getExp();
        LocalDateTime expiration = LocalDateTime.ofEpochSecond(exp, 0, ZoneOffset.UTC);
        // Only whole minutes of the offset count, so 90 seconds shifts the clock by 1 minute.
        LocalDateTime currentTime = LocalDateTime.now(ZoneId.of("UTC")).plusMinutes(earlyExpirationOffset.toMinutes());

        if (currentTime.isAfter(expiration)) {

            throw new ExpiredJwtException(null, null, "Token has expired");
        }

        // This is measured from the shifted time, so with 10 minutes left and a 3 minute offset it
        // returns 7 minutes. Equal times do not throw and return zero.
        return Duration.between(currentTime, expiration);
    }

    /**
     * @return the Duration until expiration. May be negative, if the token has
     * already expired
     * @throws ExpiredJwtException if the current Date/time is after the token
     * expiration Date.
     */
    public Duration checkExpiration() throws ExpiredJwtException {
        return checkIfNearExpiration(Duration.ZERO);
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return getToken();
    }

    /**
     * get the claims or specific for ID_Token, get user_profile
     *
     * @return the user built from the token payload
     */
    public User toUser() {
        User user = new User();
        try {
            String[] components = Utils.split(getToken(), ".");
            // The claims are the second dot-separated segment. A token without a dot throws
            // ArrayIndexOutOfBoundsException, which is not caught here. Bytes decode with the
            // platform charset.
            String json = new String(Base64.decodeBase64(components[1]));
            user = User.getFrom(json);
        } catch (IOException ex) {
            Logger.getLogger(JWT.class.getName()).log(Level.SEVERE, null, ex);
        }

        return user;
    }

    /**
     * @return the token payload as a map of claims
     */
    public Map toMap() {
        Map data = new HashMap<>();
        try {
            String[] components = Utils.split(getToken(), ".");
            String json = new String(Base64.decodeBase64(components[1]));
            Logger.getLogger("toMap(json) = " + JWT.class.getName()).info(json);
            data = (Map) new JSONParser().parse(json);
        } catch (ParseException ex) {
            Logger.getLogger(JWT.class.getName()).log(Level.SEVERE, null, ex);
        }
        return data;
    }

}
