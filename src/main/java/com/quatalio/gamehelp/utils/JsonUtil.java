/*
 * Turns server JSON responses into floor beans, using org.json to split the top-level object and
 * the shared Gson instance to parse each element. getCrackApps returns the floors as they come.
 * getApps flattens every floor into one list, each floor's header row followed by its games, and
 * attaches an optional horizontal recommendation. Both return null for empty input or a
 * JSONException, such as a missing "floor" array.
 */
package com.quatalio.gamehelp.utils;

import android.text.TextUtils;

import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.FloorInfo;
import com.quatalio.gamehelp.bean.HFloorInfo;
import com.quatalio.gamehelp.bean.HRecommendInfo;
import com.quatalio.gamehelp.contents.Contants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Each element of "floor" is re-serialized with getString and parsed by Gson; a Gson parse
	 * error is not a JSONException, so it is not caught here.
	 */
	public static List<FloorInfo> getCrackApps(String result) {
		List<FloorInfo> apps = null;
		// Empty input returns null, not an empty list, so callers must null-check.
		if (TextUtils.isEmpty(result)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(result);
			JSONArray floor = obj.getJSONArray("floor");
			FloorInfo floorInfo = null;

			apps = new ArrayList<>();
			if (floor != null) {

				for (int i = 0; i < floor.length(); i++) {

					floorInfo = Contants.gson.fromJson(floor.getString(i), FloorInfo.class);

					apps.add(floorInfo);

				}

			}
		} catch (JSONException e) {

			return null;
		}

		return apps;
	}
	/**
	 * jsonArray转app list
	 */
	public static HFloorInfo getApps(String result) {

		HFloorInfo hFloorInfo = new HFloorInfo();
		List<AppDetailInfo> apps = new ArrayList<>();

		if (TextUtils.isEmpty(result)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(result);
			// optString defaults to null here, and StringUtils.isEmpty below also treats the
			// literal text "null" as absent.
			String horizontal = obj.optString("horizontal",null);
			JSONArray floor = obj.getJSONArray("floor");
			if(!StringUtils.isEmpty(horizontal)){
				// A malformed horizontal block is ignored, so the floor list still loads without a
				// recommendation.
				try {
					HRecommendInfo hRecommendInfo = Contants.gson.fromJson(horizontal, HRecommendInfo.class);
					if(hRecommendInfo!=null){
						hFloorInfo.sethRecommendInfo(hRecommendInfo);
					}
				}catch (Exception e){ }

			}

			if (floor != null) {
				for (int i = 0; i < floor.length(); i++) {

					FloorInfo floorInfo = Contants.gson.fromJson(floor.getString(i), FloorInfo.class);
					// Each floor becomes a header row copied from the floor's fields, followed by
					// its games; for example, floor A with games g1 and g2 plus floor B with none
					// give [A, g1, g2, B].
					AppDetailInfo fapp = new AppDetailInfo();
					fapp.setFloor_name(floorInfo.getFloor_name());
					fapp.setRes_url(floorInfo.getRes_url());
					fapp.setAction_type(floorInfo.getAction_type());
					fapp.setAction_target(floorInfo.getAction_target());
					fapp.setMore_target(floorInfo.getMore_target());
					fapp.setAction_display_res(floorInfo.getAction_display_res());
					fapp.setAction_display_order(floorInfo.getAction_display_order());
					fapp.setMore_display_res(floorInfo.getMore_display_res());
					fapp.setMore_display_order(floorInfo.getMore_display_order());
					apps.add(fapp);

					if (floorInfo.getGame() != null && floorInfo.getGame().size() > 0) {

						apps.addAll(floorInfo.getGame());
					}
				}
				// setGame is only reached inside this branch, so the result carries the flattened
				// list only when the floor array was read.
				hFloorInfo.setGame(apps);
			}
		} catch (JSONException e) {

			return null;
		}

		return hFloorInfo;
	}
}
