/*
 * Parses a response string holding a JSON array of objects into a list of SpamNumber entities.
 * readJsonStream wraps the string in a UTF-8 JsonReader, readSpamNumbers walks the array, and
 * readSpamNumber builds one SpamNumber per object from the fields it recognises. The top-level
 * value must be an array, because beginArray throws on an object or any other token.
 */
package com.soldato.whocalled.util;

import android.util.JsonReader;
import android.util.JsonToken;

import com.soldato.whocalled.entity.SpamNumber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DataResponse {
    /**
     * Set only through the private setter inside readResponse.
     */
    ArrayList<SpamNumber> spamNumbers;

    /**
     * Malformed JSON or an unexpected token type makes this throw, and a null response fails at
     * getBytes; in every case the finally block closes the reader.
     */
    public static DataResponse readJsonStream(String response) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(response.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readResponse(reader);
        } catch (Exception ex) {
            throw ex;
        } finally {
            reader.close();
        }
    }

    private static DataResponse readResponse(JsonReader reader) throws IOException {
        DataResponse response = new DataResponse();
        response.setSpamNumbers(readSpamNumbers(reader));
        return response;
    }

    private static ArrayList<SpamNumber> readSpamNumbers(JsonReader reader) throws IOException {
        ArrayList<SpamNumber> response = new ArrayList<SpamNumber>();
        // For an input of "[]", the loop never runs and the method returns an empty list.
        reader.beginArray();
        while (reader.hasNext()) {
            SpamNumber number = readSpamNumber(reader);

            response.add(number);
        }
        reader.endArray();
        return response;
    }

    private static SpamNumber readSpamNumber(JsonReader reader) throws IOException {
        SpamNumber number = new SpamNumber();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The phone is read only from a string value, so a number or null falls through to
            // skipValue. Spaces are stripped, so " +1 555 0100 " becomes "+15550100".
            if (name.equals("international") && reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.STRING) {
                String phone = reader.nextString();
                phone = phone.trim();
                phone = phone.replace(" ", "");
                number.setPhone(phone);
            } else if (name.equals("count") && reader.peek() != JsonToken.NULL) {
                int count = reader.nextInt();
                number.setCount(count);
            } else if (name.equals("positive_count") && reader.peek() != JsonToken.NULL) {
                int count = reader.nextInt();
                number.setPositiveCount(count);
            } else if (name.equals("negative_count") && reader.peek() != JsonToken.NULL) {
                int count = reader.nextInt();
                number.setNegativeCount(count);
            } else if (name.equals("neutral_count") && reader.peek() != JsonToken.NULL) {
                int count = reader.nextInt();
                number.setNeutralCount(count);
            } else if (name.equals("category_average") && reader.peek() != JsonToken.NULL) {
                int count = reader.nextInt();
                number.setCategoryAverage(count);
            } else if (name.equals("company") && reader.peek() != JsonToken.NULL) {
                // nextString also accepts a JSON number and returns it as text.
                String companyName = reader.nextString();
                number.setCompanyName(companyName);
            } else if (name.equals("rating") && reader.peek() != JsonToken.NULL) {
                int rating = reader.nextInt();
                number.setRating(rating);
            } else {
                // Unknown names and null values are consumed here, so the reader stays positioned
                // on the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
        return number;
    }

    /**
     * Returns the list built by the parser itself, so changes made by a caller show up in this
     * response.
     */
    public ArrayList<SpamNumber> getSpamNumbers() {
        return spamNumbers;
    }

    private void setSpamNumbers(ArrayList<SpamNumber> spamNumbers) {
        this.spamNumbers = spamNumbers;
    }
}
