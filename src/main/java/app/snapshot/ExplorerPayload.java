/*
 * Holds the parameters extracted from a matched third-party network call and turns them into JSON
 * on demand, under the keys parameters, type and urlMatcher.
 */
package app.snapshot;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.event.JsonSupplier;
import app.telemetry2.JsonUtils;

public class ExplorerPayload implements JsonSupplier {
  public final Collection<Map<String, Object>> parameters;
  public final String type;
  public final String urlMatcher;

  public ExplorerPayload(
      Collection<Map<String, Object>> parameters, String type, String urlMatcher) {
    this.parameters = parameters;
    this.type = type;
    this.urlMatcher = urlMatcher;
  }

  @Override
  public JSONObject create() {
    JSONObject jsonObject = new JSONObject();
    JSONArray items = new JSONArray();
    // Each map becomes one JSON object in the parameters array, in the collection's iteration
    // order; parameters must not be null or the loop throws.
    for (Map<String, Object> map : parameters) {
      items.put(new JSONObject(map));
    }
    JsonUtils.safePut(jsonObject, "parameters", items);
    JsonUtils.safePut(jsonObject, "type", type);
    JsonUtils.safePut(jsonObject, "urlMatcher", urlMatcher);
    return jsonObject;
  }
}
