/*
 * Elements are built by reflection through each model class's public JSONObject constructor.
 * toString rebuilds the same list and total_count shape from each model's stored JSON.
 */
package jp.cyriria.sdk.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of models as the API returns it: {"list": [...], "total_count": n}.
 */
public class ModelList<T extends Model> {
	protected ArrayList<T> list;
	protected int totalCount;

	public ModelList(ArrayList<T> list) {
		this.list = list;
		// Built from a list in memory, the total is simply its size, for example 4 models give 4.
		this.totalCount = list.size();
	}

	public ModelList(Class<T> modelClass, JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("list");
		list = new ArrayList<T>();
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(modelClass.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
			} catch (ReflectiveOperationException e) {
				// A constructor failure is reported by its cause, the exception the constructor
				// threw. Other reflection failures, such as no public JSONObject constructor, are
				// reported as themselves.
				throw new JSONException(modelClass.getSimpleName() + ": " + (e.getCause() != null ? e.getCause() : e));
			}
		}
		// A missing total_count falls back to the parsed count, so a page of 3 without it reports
		// 3.
		totalCount = json.optInt("total_count", list.size());
	}

	public ArrayList<T> getList() {
		return list;
	}

	@Override
	public String toString() {
		JSONArray array = new JSONArray();
		for (T model : list) {
			array.put(model.getData());
		}
		JSONObject json = new JSONObject();
		try {
			json.put("list", array);
			json.put("total_count", totalCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
