// Stand-in for the shrunk JSON library's JSONObject: a map of names to values.
package b.a.a;

import java.util.HashMap;

public class c extends HashMap<String, Object> {
}
