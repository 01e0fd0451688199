/*
 * Indexes time periods two ways: by lower-cased ID, and by type and then by start date in
 * milliseconds. A date lookup moves the date back to the start of its year, quarter, month or
 * week, then needs an exact millisecond match with a stored start date. The no-argument
 * constructor loads every period from the configService bean, and findRequiredTimePeriod turns a
 * miss into a StressException.
 */
package com.ralnoro.stress.util;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenarios.IntervalType;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.IConfigService;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class TimePeriodFinder
{
	/** Maps from time period type as String to another map of time period mappings */
	private Map<String, Map<Long, TimePeriod>> mappings;
	/** TimePeriod map with ID as the key */
	private Map<String, TimePeriod> idToTimePeriods;
	
	
	/**
	 * Finds among all the periods the configuration service keeps.
	 */
	public TimePeriodFinder()
	{
		this(((IConfigService) BeanGetter.getBean("configService")).listTimePeriods());
	}

	public TimePeriodFinder(List<TimePeriod> periods)
	{
		mappings = new HashMap<String, Map<Long, TimePeriod>>();
		
		idToTimePeriods = new HashMap<String, TimePeriod>();
		
		for(TimePeriod p : periods)
		{
			// Add mapping from time point ID, if one is present
			String id = p.getId();
			if(id != null)
			{
				// IDs that differ only in case share one key, so the later period replaces the
				// earlier one.
				idToTimePeriods.put(id.toLowerCase(), p);
			}
			
			String type = p.getType();
			Map<Long, TimePeriod> typeMappings = mappings.get(type);
			if(typeMappings == null)
			{
				typeMappings = new HashMap<Long, TimePeriod>();
				mappings.put(type, typeMappings);
			}
			
			long time = p.getStartDate().getTime();
			
			// A later period with the same type and start time replaces the earlier one.
			typeMappings.put(time, p);
		}
	}
	
	/**
	 * Never return null.  Throw exception if none found.
	 */
	public TimePeriod findRequiredTimePeriod(String periodType, Date date)
	{
		TimePeriod tp = findTimePeriod(periodType, date);
		if(tp == null)
		{
			// This needs a current session for its locale.
			DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, RiskSessionHolder.getSession().getLocale());

			// The formatted start date comes from findStartPeriodDate, so a type it does not
			// handle throws that exception instead of this one.
			throw new StressException("services.general.time.period.not.defined.in.system.fmt.txt",
			                          new Object[] { periodType, formatter.format(findStartPeriodDate(periodType, date)) });
		}
		return tp;
	}
	
	public TimePeriod findTimePeriod(String periodType, Date date)
	{
		TimePeriod timePeriod = null;
		
		if(periodType == null || date == null){
			return timePeriod;
		}
		
		Map<Long, TimePeriod> typeMappings = mappings.get(periodType);
		if(typeMappings != null)
		{
			Date startPeriodDate = findStartPeriodDate(periodType, date);
			
			// Only the date fields are reset, and the time of day is kept, so a stored start must
			// carry the same time of day to match.
			timePeriod = typeMappings.get(startPeriodDate.getTime());
		}
		
		return timePeriod;
	}
	
	/**
	 * The period of this id, ignoring case, or null.
	 */
	public TimePeriod getTimePeriodById(String id)
	{
		return findTimePeriodById(id);
	}

	public TimePeriod findTimePeriodById(String id)
	{
		if(id != null)
		{
			return idToTimePeriods.get(id.toLowerCase());
		}
		else{
			return null;
		}
	}
	
	private Date findStartPeriodDate(String periodType, Date date)
	{
		// valueOf throws IllegalArgumentException for a name that is not an IntervalType constant.
		switch(IntervalType.valueOf(periodType))
		{
			case YEAR:
			{
				return new DateTime(date).withMonthOfYear(1).withDayOfMonth(1).toDate();
			}
			case QUARTER:
			{
				// For August (month 8): (8-1)/3+1 gives quarter 3, and (3-1)*3+1 gives July, so
				// the result is July 1.
				int quarter = ((new DateTime(date).getMonthOfYear()-1) / 3) + 1;
				return new DateTime(date).withMonthOfYear(((quarter-1)*3) + 1).withDayOfMonth(1).toDate();
			}
			case MONTH:
			{
				return new DateTime(date).withDayOfMonth(1).toDate();
			}
			case WEEK:
			{
				DateTime dateTime = new DateTime(date);
				// In Joda's ISO week, day 1 is Monday.
				return dateTime.withDayOfWeek(1).toDate();
			}
			default:
			{
				// Other interval types are not converted
				throw new StressException("services.scenario.import.invalid.period.txt");
			}
		}
	}


}
