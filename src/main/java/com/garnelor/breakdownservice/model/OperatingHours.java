/*
 * Builds a weekday table of opening times from a list of BranchOperatingHours and answers whether
 * a Calendar moment falls inside that day's window. initOperatingHours must run first: it stores
 * the list, stamps mCalendar with the current time and fills entries, which contains and the start
 * and end getters read by DAY_OF_WEEK. isCacheValid combines that stamp with daysBetween and the
 * isNeedFroceUpdate flag. initOperatingHours leaves that flag as it is, so a caller must clear it
 * before the cache counts as valid.
 */
package com.garnelor.breakdownservice.model;

import java.util.Calendar;
import java.util.List;

public class OperatingHours {

	/**
	 * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 to 7, so slot 0 is allocated but
	 * no day ever maps to it.
	 */
	private Entry[] entries = new Entry[8];

	public boolean isNeedFroceUpdate = true;
	public Calendar mCalendar = null;

	public List<BranchOperatingHours> List;
	
	/**
	 * start and end hold the times as plain numbers with the colons removed, for comparison;
	 * startString and endString keep the original text for display.
	 */
	public static class Entry{
		private int weekDay;
		private int start;
		private int end;

		public String startString;
		public String endString;

		static int getEnd(Entry entry) {
			return entry.end;
		}

		static int getStart(Entry entry) {
			return entry.start;
		}

		static void setEnd(Entry entry, int end) {
			entry.end = end;
		}

		static void setStart(Entry entry, int start) {
			entry.start = start;
		}

		static void setWeekDay(Entry entry, int weekDay) {
			entry.weekDay = weekDay;
		}

	};


	/**
	 * In the same year the result is the absolute difference of day-of-year. Otherwise the
	 * calendars are swapped so that date is the later one, and date is stepped back a year at a
	 * time, adding each earlier year's length. The result is sum minus the earlier day plus the
	 * later day. For example, day 5 of one year against day 360 of a preceding 366-day year takes
	 * one step: 366 - 360 + 5 = 11. Clones are used so the callers' calendars are not moved.
	 */
	private int daysBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone();
		Calendar date2= (Calendar) endDate.clone();
		
		if (date.get(Calendar.YEAR) == date2.get(Calendar.YEAR)) {
			return Math.abs(date.get(Calendar.DAY_OF_YEAR) - date2.get(Calendar.DAY_OF_YEAR));
		}

		if (date2.get(Calendar.YEAR) > date.get(Calendar.YEAR)){
			Calendar temp=date;
			date=date2;
			date2=temp;
		}

		int y2day = date.get(Calendar.DAY_OF_YEAR);
		int sum = 0;

		while (date.get(Calendar.YEAR) > date2.get(Calendar.YEAR)) {
			date.add(Calendar.YEAR, -1);
			sum += date.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		int y1day = date2.get(Calendar.DAY_OF_YEAR);

		return sum - y1day + y2day;
	}

	public boolean contains(Calendar calendar){
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		if (entries[weekDay] != null) {
			// Packs the moment as HHMMSS, e.g. 14:05:09 becomes 140509, to compare with the
			// numbers parsed from StartTime and EndTime; both bounds are inclusive.
			int time = calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar.get(Calendar.MINUTE) * 100 + calendar.get(Calendar.SECOND);
			return time >=  Entry.getStart(entries[weekDay]) && time <= Entry.getEnd(entries[weekDay]);
		}
		return false;
	}

	public String getAllOperatingHoursDes(){
		StringBuilder sb = new StringBuilder();
		// A null or empty list gives "", and a newline goes only between descriptions, never
		// before the first.
		if(List != null){
			for (BranchOperatingHours branchOperatingHours:List){
				if(sb.length() > 0){
					sb.append("\n");
				}
				sb.append(branchOperatingHours.Desc);
			}
		}
		return sb.toString();
	}
	
	public String getEndTimeOfDate(Calendar calendar){
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		// Before initOperatingHours every slot is null, so "" is returned.
		if (entries[weekDay] != null) {
			return entries[weekDay].endString;
		}
		return "";
	}

	public String getStartTimeOfDate(Calendar calendar){
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		if (entries[weekDay] != null) {
			return entries[weekDay].startString;
		}
		return "";
	}

	
	public void initOperatingHours(List<BranchOperatingHours> list){
		this.List = list;
		this.mCalendar = Calendar.getInstance();
		// Every slot is replaced on each call so that hours from an earlier list do not carry over
		// to days the new list leaves out.
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new Entry();
		}
		
		for (int i = 0; i < list.size(); i++) {
			BranchOperatingHours operatingHours = list.get(i);
			// Colons are stripped before parsing, so "08:30:00" becomes 83000; text with other
			// non-digits throws NumberFormatException. When several rows flag the same day, the
			// later row overwrites the earlier one.
			int start = Integer.parseInt(operatingHours.StartTime.replace(":", ""));
			int end = Integer.parseInt(operatingHours.EndTime.replace(":", ""));
			if(operatingHours.Mon){
				Entry.setWeekDay(entries[Calendar.MONDAY], Calendar.MONDAY);
				Entry.setStart(entries[Calendar.MONDAY], start);
				Entry.setEnd(entries[Calendar.MONDAY], end);
				entries[Calendar.MONDAY].startString = operatingHours.StartTime;
				entries[Calendar.MONDAY].endString = operatingHours.EndTime;
			}
			
			if(operatingHours.Tue){
				Entry.setWeekDay(entries[Calendar.TUESDAY], Calendar.TUESDAY);
				Entry.setStart(entries[Calendar.TUESDAY], start);
				Entry.setEnd(entries[Calendar.TUESDAY], end);
				entries[Calendar.TUESDAY].startString = operatingHours.StartTime;
				entries[Calendar.TUESDAY].endString = operatingHours.EndTime;
			}
			
			if(operatingHours.Wed){
				Entry.setWeekDay(entries[Calendar.WEDNESDAY], Calendar.WEDNESDAY);
				Entry.setStart(entries[Calendar.WEDNESDAY], start);
				Entry.setEnd(entries[Calendar.WEDNESDAY], end);
				entries[Calendar.WEDNESDAY].startString = operatingHours.StartTime;
				entries[Calendar.WEDNESDAY].endString = operatingHours.EndTime;
			}
			
			if(operatingHours.Thurs){
				Entry.setWeekDay(entries[Calendar.THURSDAY], Calendar.THURSDAY);
				Entry.setStart(entries[Calendar.THURSDAY], start);
				Entry.setEnd(entries[Calendar.THURSDAY], end);
				entries[Calendar.THURSDAY].startString = operatingHours.StartTime;
				entries[Calendar.THURSDAY].endString = operatingHours.EndTime;
			}
			
			if(operatingHours.Fri){
				Entry.setWeekDay(entries[Calendar.FRIDAY], Calendar.FRIDAY);
				Entry.setStart(entries[Calendar.FRIDAY], start);
				Entry.setEnd(entries[Calendar.FRIDAY], end);
				entries[Calendar.FRIDAY].startString = operatingHours.StartTime;
				entries[Calendar.FRIDAY].endString = operatingHours.EndTime;
			}
			
			if(operatingHours.Sat){
				Entry.setWeekDay(entries[Calendar.SATURDAY], Calendar.SATURDAY);
				Entry.setStart(entries[Calendar.SATURDAY], start);
				Entry.setEnd(entries[Calendar.SATURDAY], end);
				entries[Calendar.SATURDAY].startString = operatingHours.StartTime;
				entries[Calendar.SATURDAY].endString = operatingHours.EndTime;
			}
			
			if(operatingHours.Sun){
				Entry.setWeekDay(entries[Calendar.SUNDAY], Calendar.SUNDAY);
				Entry.setStart(entries[Calendar.SUNDAY], start);
				Entry.setEnd(entries[Calendar.SUNDAY], end);
				entries[Calendar.SUNDAY].startString = operatingHours.StartTime;
				entries[Calendar.SUNDAY].endString = operatingHours.EndTime;
			}
			
		}
	}

	public boolean isCacheValid(){
		// True only after initOperatingHours has run, while the current date is on the same
		// calendar day as the stamp, and once the force flag has been cleared.
		return mCalendar != null && daysBetween(mCalendar, Calendar.getInstance()) == 0 && !isNeedFroceUpdate;
	}
	
	
}
