// Stand-in for the shrunk JSON library's JSONParser: hands on to org.json.
package b.a.a.a;

import b.a.a.c;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class b_2 {

    /**
     * Parses the reader's text. Objects come back as c, arrays as a List, JSON null as null.
     * Malformed text throws JSONException.
     */
    public Object b(Reader reader) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[1024];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }
        return convert(new JSONTokener(text.toString()).nextValue());
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            c result = new c();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, convert(object.get(key)));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> result = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                result.add(convert(array.get(i)));
            }
            return result;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
