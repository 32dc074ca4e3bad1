/*
 * Gson adapter that turns java.sql.Timestamp into a JSON string of the form yyyy-MM-dd'T'HH:mm:ss
 * and back. Gson's deserialize and serialize callbacks only delegate to the public
 * deserializeTimestamp and serializeTimestamp, which can also be called directly. Both directions
 * share one SimpleDateFormat that uses the default time zone, so a value written and read on
 * devices in different zones shifts by the zone difference.
 */
package com.evtelio.bike.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampAdapter implements JsonDeserializer<Timestamp>,
        JsonSerializer<Timestamp> {

    /**
     * The pattern has no millisecond part, so a round trip truncates a Timestamp to whole seconds.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public Timestamp deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        return deserializeTimestamp(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(Timestamp src, Type typeOfSrc,
            JsonSerializationContext context) {
        return serializeTimestamp(src, typeOfSrc, context);
    }

    public Timestamp deserializeTimestamp(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        // JSON objects and arrays are rejected here. A number primitive passes this check but is
        // read as its digit text, which then fails to parse and surfaces as JsonParseException.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The date should be a string value");
        }

        try {
            String dateString = json.getAsString();
            // DateFormat.parse reads from the start of the text and ignores anything after the
            // seconds, such as a fraction or a zone suffix.
            Date date = dateFormat.parse(dateString);
            return new Timestamp(date.getTime());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }

    public JsonElement serializeTimestamp(Timestamp src, Type typeOfSrc,
            JsonSerializationContext context) {
        // src must not be null, because getTime is called on it directly.
        Date date = new Date(src.getTime());
        String dateFormatAsString = dateFormat.format(date);
        return new JsonPrimitive(dateFormatAsString);
    }
}
