/*
 * Parses a binary user-action trace into a header and a list of body records, each holding up to
 * 40 timed events. One cursor field, offset, is shared by all steps: the constructor sets it to 0,
 * and AnalysisUAHeader moves it past the 12-byte header. AnalysisUABody reads records from there,
 * hands the cursor to AnalysisEvent for each record's events, and resumes where it stopped.
 * AnalysisUAHeader must succeed before AnalysisUABody runs.
 */
package com.taobao.wsg.uatraceutil;

import java.util.ArrayList;

public class UATraceBody {
	private static final int SIZEOF_CHAR = 1;
	private static final int SIZEOF_SHORT = 2;
	private static final int SIZEOF_FLOAT = 4;
	private static final int SIZEOF_LONG = 8;

	protected static final int MAX_QUEUE_SIZE = 40;
	protected static final int MAX_EVENT_TIMES = 40; // 每个body最多解析的事件数
	
	//event_index definition
	protected static final int SCREEN_TOUCH = 0; // array, event_x, event_y
	protected static final int FOCUS_CHANGE = 1; // array,event_true_false
	protected static final int CONTROL_CLICK = 2; // no data
	protected static final int EDIT_INPUT = 3; // array,event_string
	protected static final int PAGE_ENTER = 4; // array,event_string
	

	/**
	 * Read position in uaByte, shared by every parse step.
	 */
	private int offset = 0;
	private byte[] uaByte = null;
	
	//header
	protected UAHeader header = null;
	
	//body
	protected ArrayList<UABody> uaBodyList = null;
	
	public class UAHeader {
		public long tm;			//8
		public short version;	//2
		public short seq;		//2
	}
	
	/**
	 * One record: 2-byte type, seq, event_index and event_count, an 8-byte tm, two NUL-terminated
	 * names, then the event data. Only the arrays matching event_index are filled.
	 */
	public class UABody {
		short type; 					// 2  界面类型
		short seq;	 					// 2序列号
		short event_index; 				// 2 事件类型 
		short event_count; 				// 2深度
		long tm;	 					// 8  时间戳
		String activity_name; 			// 以0结尾的activity名
		String widget_name; 			// 以0结尾的控件名
		
		long[] event_tm; 					//8 每个事件的时间戳
		String[] event_string;
		byte[] event_true_false;
		float[] event_x;
	    float[] event_y;
	}
	
	public UATraceBody() {
	}
	
	public UATraceBody(byte[] uaByte) {
		// A null array leaves every field unset, and AnalysisUAHeader then fails because the
		// version reads as 0.
		if (uaByte == null) {
			return;
		}
		this.uaByte = uaByte;
		offset = 0;
		uaBodyList = new ArrayList<UABody>();
	}
	
	public boolean AnalysisUAHeader() {
		header = new UAHeader();
		
		header.tm = DataConventionHelper.getLong(uaByte, offset);
		offset += SIZEOF_LONG;		//获取 时间戳
		
		header.version = DataConventionHelper.getShort(uaByte, offset);
		// Any version other than 1 fails, leaving the cursor at 8, just past tm.
		if (header.version != 1) {
			return false;
		}
		offset += SIZEOF_SHORT;		//获取 版本号

		header.seq = DataConventionHelper.getShort(uaByte, offset);
		offset += SIZEOF_SHORT;		//获取 序列号
		
		return true;
	}
	
	private void InitializeEventList(UABody uaBody, int eCount) {
		uaBody.event_tm = new long[eCount];
		
		switch(uaBody.event_index)
		{
		case SCREEN_TOUCH:
			uaBody.event_x = new float[eCount];
			uaBody.event_y = new float[eCount];
			break;
		case FOCUS_CHANGE:
			uaBody.event_true_false = new byte[eCount];
			break;
		case EDIT_INPUT:
		case PAGE_ENTER:
			uaBody.event_string = new String[eCount];
			break;
		default:
			break;
		}
	}
	
	private void AnalysisEvent(UABody uaBody) {
		int eventCount = uaBody.event_count;
		int eventIndex = uaBody.event_index;
		int eventOffset = offset;
		
		// Only the first 40 events are read, and the cursor moves past those only. A negative
		// count makes the array allocation throw, which AnalysisUABody turns into false.
		int eCount = eventCount > MAX_EVENT_TIMES ? MAX_EVENT_TIMES : eventCount;
		
		InitializeEventList(uaBody, eCount);
		
		for(int i = 0; i< eCount; i++)
		{
			uaBody.event_tm[i] = DataConventionHelper.getLong(uaByte, eventOffset);
			eventOffset += SIZEOF_LONG;		//获取事件发生时间戳
			
			switch(eventIndex)
			{
			case SCREEN_TOUCH:
				// A touch event is an 8-byte time plus two 4-byte floats, 16 bytes in all; a focus
				// event is 9 bytes and a click 8.
				uaBody.event_x[i] = DataConventionHelper.getFloat(uaByte, eventOffset);
				eventOffset += SIZEOF_FLOAT;	
				uaBody.event_y[i] = DataConventionHelper.getFloat(uaByte, eventOffset);
				eventOffset += SIZEOF_FLOAT;	
				break;
			case FOCUS_CHANGE:
				uaBody.event_true_false[i] = DataConventionHelper.getByte(uaByte, eventOffset);
				eventOffset += SIZEOF_CHAR;
				break;
			case CONTROL_CLICK:
				break;
			case EDIT_INPUT:
			case PAGE_ENTER:
				uaBody.event_string[i] = DataConventionHelper.getCharStar(uaByte, eventOffset);
				if (uaBody.event_string[i] != null) {
					try {
						byte[] utf8 = uaBody.event_string[i].getBytes("UTF-8");
						// The cursor moves by the string's UTF-8 length plus its zero byte: "ab"
						// moves 3 bytes, and a null string (a lone zero byte) moves 1.
						eventOffset += utf8.length + 1;
					} catch (Exception e) {}
					
				} else {
					eventOffset++;
				}
				break;
			default:
				break;
			}
		}
		
		//更新offset
		offset = eventOffset;
	}
	
	public boolean AnalysisUABody() {
		boolean result = false;
		int bodyOffset = offset;
		
		try {
			// Past the end, the readers return zeros while the cursor keeps moving. A truncated
			// record therefore pushes offset beyond the length, and the final check fails.
			while (bodyOffset < uaByte.length) {
				UABody bodyi = new UABody();
				
				bodyi.type = DataConventionHelper.getShort(uaByte, bodyOffset);
				bodyOffset += SIZEOF_SHORT;
				
				bodyi.seq = DataConventionHelper.getShort(uaByte, bodyOffset);
				bodyOffset += SIZEOF_SHORT;
				
				bodyi.event_index = DataConventionHelper.getShort(uaByte, bodyOffset);
				bodyOffset += SIZEOF_SHORT;
				
				bodyi.event_count = DataConventionHelper.getShort(uaByte, bodyOffset);
				bodyOffset += SIZEOF_SHORT;
				
				bodyi.tm = DataConventionHelper.getLong(uaByte, bodyOffset);
				bodyOffset += SIZEOF_LONG;
				
				/*read the activity name and move past its terminating zero*/
				bodyi.activity_name = DataConventionHelper.getCharStar(uaByte, bodyOffset);
				if (bodyi.activity_name != null) {
					byte[] utf8 = bodyi.activity_name.getBytes("UTF-8");
					bodyOffset += utf8.length + 1;
				} else {
					bodyOffset++;
				}
				
				bodyi.widget_name = DataConventionHelper.getCharStar(uaByte, bodyOffset);
				if (bodyi.widget_name != null) {
					byte[] utf8 = bodyi.widget_name.getBytes("UTF-8");
					bodyOffset += utf8.length + 1;
				} else {
					bodyOffset++;
				}
				
				/*update offset, now offset represent event*/
				offset = bodyOffset;
				
				/*analysis every event*/
				AnalysisEvent(bodyi);
				// AnalysisEvent leaves the cursor after the last event it read, where the next
				// record begins.
				bodyOffset = offset;
				
				uaBodyList.add(bodyi);
			}
			
			// Success needs the records to end exactly at the array end; a header-only packet
			// passes with an empty list.
			if (offset == uaByte.length) {
				result = true;
			}
		}
		catch(Exception e )
		{
			// Any thrown exception, such as one from a null array, yields false, and records
			// already added stay in the list.
			result = false;
		}
		
		return result;
	}

	

}
