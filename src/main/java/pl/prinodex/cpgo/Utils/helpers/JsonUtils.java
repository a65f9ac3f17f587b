/*
 * Converts objects to and from JSON strings with a new Jackson ObjectMapper on each call, printing
 * the stack trace and returning null on any IOException; fromJson also returns null for null
 * input.
 */
package pl.prinodex.cpgo.Utils.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtils
{
    public static String toJson(Object object)
    {
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            return mapper.writeValueAsString(object);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T fromJson(String json, Class<T> valueType)
    {
        ObjectMapper mapper = new ObjectMapper();
        if (json != null)
        {
            try
            {
                return mapper.readValue(json, valueType);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }
}
