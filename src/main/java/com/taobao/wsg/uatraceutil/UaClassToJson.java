/*
 * Adds JSON output to the trace parser. Once AnalysisUAHeader and AnalysisUABody have filled
 * header and uaBodyList, TransClassToJson builds {"ua":{"t","num","action":[...]}}, with one
 * object per record and, under "ad", one object per event. Every number is written as a string.
 */
package com.taobao.wsg.uatraceutil;

import com.taobao.wsgfstjson.JSONArray;
import com.taobao.wsgfstjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UaClassToJson extends UATraceBody{
	//json header 所有结构体的json header变量
	private static final String STR_ua = "ua";
	private static final String STR_t = "t";
	private static final String STR_num = "num";
	private static final String STR_action = "action";
	
	//json body
	private static final String STR_type = "type";
	private static final String STR_pn = "pn";
	private static final String STR_cn = "cn";
	private static final String STR_et = "et";
	private static final String STR_ad = "ad";
	private static final String STR_seq = "seq";
		
	//json ad连续事件
	private static final String STR_st = "st";
	private static final String STR_fc = "fc";
	private static final String STR_cc = "cc";
	private static final String STR_ei = "ei";
	private static final String STR_pe = "pe";

	//json event
	private static final String[] eventString = {"st", "fc", "cc", "ei", "pe"};
	
	//st event
	private static final String STR_st_x = "x";
	private static final String STR_st_y = "y";
	
	//fc event
	private static final String STR_fc_f = "f";
	
	//ei event
	private static final String STR_ei_key = "key";
	
	//pe event
	private static final String STR_pe_pr = "pr";
	
	//true false
	private static String[] STR_fc_true_false = {"true", "false"};
	
	public UaClassToJson(byte[] uaBinary) {
		super(uaBinary);
	}
	
	private JSONArray TransContinuousEventToJson(UABody continuousEvent) {
		JSONArray jsonarray = null;
		
		Map<String, Object> continuousEventJson = new HashMap<String, Object>();
		// This uses the parser's cap of 40, so the loop matches the array lengths the parser
		// allocated.
		int eventCount = continuousEvent.event_count > MAX_EVENT_TIMES ? MAX_EVENT_TIMES : continuousEvent.event_count;
		List jsonArray = new ArrayList();
		
		try {
			for (int i = 0; i < eventCount; i++) {
				// One map is reused for every event. Since event_index is the same for the whole
				// record, each event sets the same keys, and the copy below fixes this event's
				// values.
				continuousEventJson.put(STR_t, String.valueOf(continuousEvent.event_tm[i]));
				
				switch(continuousEvent.event_index)
				{
				case SCREEN_TOUCH:
					continuousEventJson.put(STR_st_x, String.valueOf(continuousEvent.event_x[i]));
					continuousEventJson.put(STR_st_y, String.valueOf(continuousEvent.event_y[i]));
					break;
				case FOCUS_CHANGE:
					// A focus byte other than 0 or 1 throws; the catch leaves jsonarray null, and
					// "ad" is written as null.
					continuousEventJson.put(STR_fc_f, STR_fc_true_false[continuousEvent.event_true_false[i]]);
					break;
				case CONTROL_CLICK:
					break;
				case EDIT_INPUT:
					continuousEventJson.put(STR_ei_key, continuousEvent.event_string[i]);
					break;
				case PAGE_ENTER:
					continuousEventJson.put(STR_pe_pr, continuousEvent.event_string[i]);
					break;
				default:
					break;
				}
				
				JSONObject jsonObject = new JSONObject(new HashMap<String, Object>(continuousEventJson));
				jsonArray.add(jsonObject);
			}
			jsonarray = new JSONArray(jsonArray);
		} catch (Exception e) {}
		
		return jsonarray;
	}
	
	public String TransClassToJson() {
		String result = null;
		
		try {
			Map<String, Object> headerJson = new HashMap<String, Object>();
			
			/*处理uaHeader*/
			//构建object 头变量t
			headerJson.put(STR_t, String.valueOf(header.tm));
			// The top-level "num" carries header.seq. Each record's "num" is its raw event_count,
			// which can exceed the 40 events listed.
			headerJson.put(STR_num, String.valueOf(header.seq));
			
			/*处理uaBody*/
			//构建array Action
			JSONArray continuousEvent = null;
			
			int bodyNumber = uaBodyList.size();
			UABody[] uaBodyArray = uaBodyList.toArray(new UABody[0]);
			List jsonArray = new ArrayList();
			
			for (int i = 0; i < bodyNumber; i++) {
				Map<String, Object> bodyJson = new HashMap<String, Object>();
				
				bodyJson.put(STR_type, String.valueOf(uaBodyArray[i].type));
				bodyJson.put(STR_pn, uaBodyArray[i].activity_name);
				bodyJson.put(STR_cn, uaBodyArray[i].widget_name);
				// An event_index outside 0 to 4 throws here, and the whole result becomes null.
				bodyJson.put(STR_et, eventString[uaBodyArray[i].event_index]);
				bodyJson.put(STR_t, String.valueOf(uaBodyArray[i].tm));
				bodyJson.put(STR_seq, String.valueOf(uaBodyArray[i].seq));
				bodyJson.put(STR_num, String.valueOf(uaBodyArray[i].event_count));
				
				// Example: a touch record with 2 events gives "ad":[{"t":..,"x":..,"y":..},{...}],
				// with each value a string.
				continuousEvent = TransContinuousEventToJson(uaBodyArray[i]);
				bodyJson.put(STR_ad, continuousEvent);
				
				JSONObject jsonObject = new JSONObject(bodyJson);
				
				jsonArray.add(jsonObject);
			}
			
			JSONArray jsonarray = new JSONArray(jsonArray);
			headerJson.put(STR_action, jsonarray);
			
			//构成最外层json
			JSONObject jsonBody = new JSONObject(headerJson);
			JSONObject jsonAction = new JSONObject();
			jsonAction.put(STR_ua, jsonBody);
			
			// Any exception gives null instead of partial output.
			result = jsonAction.toJSONString();
		} catch (Exception e) {}

		return result;
	}
	
	
}
