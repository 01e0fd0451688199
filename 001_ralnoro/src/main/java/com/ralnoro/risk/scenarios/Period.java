/*
 * Represents one stress column: the shared marks-to-market marker, a dated period, or a period
 * type with a positive horizon. equals compares type, horizon and date, and compareTo gives the
 * order used for sorted lookup: MTM first, then implicit periods (horizon 0 or less) by date, then
 * horizon periods by type and then horizon.
 */
package com.ralnoro.risk.scenarios;

import com.ralnoro.framework.commons.util.ObjectUtil;

import java.util.Date;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.comparator.ComparableComparator;

public class Period implements Comparable<Period> {

	/**
	 * Has a null type, a zero horizon and a null date, so any Period holding those same three
	 * values equals it and sorts with it.
	 */
	public static Period MTM_PERIOD = new Period();

	private String _period;
	private int _horizon;
	private Date _date;
	
	// A special "period" that defines the marks-to-market period.
	private Period() {}
	
	
	public Period(Date date) {
		_date = date;
	}

	/**
	 * Every Period built here is non-implicit: ("M", 3) passes, while ("M", 0) or a blank type
	 * throws.
	 */
	public Period(String periodType, int horizon) {
		
		if (periodType == null || periodType.trim().isEmpty()) {
			throw new IllegalArgumentException("Cannot specify a horizon without a period");
		}
		
		if (horizon < 1) {
			throw new IllegalArgumentException("Horizon must be positive");
		}
		
		this._period = periodType;
		this._horizon = horizon;
		
	}
	
	/**
	 * Leaves the horizon at 0, so the result is implicit and is ordered by its date.
	 */
	public Period(String period, Date date) {
		this.setPeriodType(period);
		this.setDate(date);
	}
	
	
	
	@Transient
	@JsonIgnore
	public boolean isImplicit() {
		return _horizon <= 0;
	}

	public String getPeriodType() {
		return _period;
	}

	public void setPeriodType(String type) {
		_period = type;
	}
	
	public int getHorizon() {
		return _horizon;
	}
	
	public void setHorizon(int hz) {
		_horizon = hz;
	}

	public Date getDate() {
		return _date;
	}
	
	public void setDate(Date date) {
		_date = date;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (!(obj instanceof Period)) {
			return false;
		}
		
		Period peer = (Period)obj;
		return ObjectUtil.equals(_period, peer.getPeriodType()) && 
				_horizon == peer.getHorizon() &&
				ObjectUtil.equals(_date, peer.getDate());
	}

	@Override
	public int hashCode() {
		int hash = 17;
		hash = 37*hash + _horizon;
		if (_date != null) {
			hash = 37*hash + _date.hashCode();
		}
		return hash;
	}
	
	private static ComparableComparator<Date> dateComp = new ComparableComparator<Date>();
	private static ComparableComparator<Integer> intComp = new ComparableComparator<Integer>();
	private static ComparableComparator<String> strComp = new ComparableComparator<String>();

	@Override
	public int compareTo(Period p) {
		if (this.equals(Period.MTM_PERIOD)) {
			return p.equals(Period.MTM_PERIOD) ? 0 : -1;
		}
		if (p.equals(Period.MTM_PERIOD)) {
			return 1;
		}

		// Date periods sort before horizon periods; periods of the same kind are compared by
		// their own fields.
		if (this.isImplicit() != p.isImplicit()) {
			return this.isImplicit() ? -1 : 1;
		}
		if (this.isImplicit()) {
			// The date alone decides here, so two implicit periods with the same date but
			// different types compare as 0 even though equals is false.
			return dateComp.compare(_date, p.getDate());
		}
		else {
			// For example, ("M",3) against ("M",12): the types tie, so the horizon decides and the
			// result is negative.
			int comp = strComp.compare(_period, p.getPeriodType());
			if (comp != 0) {
				return comp;
			}
			else {
				return intComp.compare(_horizon, p.getHorizon());
			}
		}

	}
	
	@Override
	public String toString() {
		// Gives "MTM" for the marker, the date alone, "date(type)" when both are set, or
		// "type*horizon" such as M*3.
		if (_period == null) {
			return _date == null ? "MTM" : String.valueOf(_date);
		}
		else if (_date != null) {
			return String.valueOf(_date) + "(" + _period + ")";
		}
		else {
			return _period + "*" + _horizon;
		}
	}
	
}
