/*
 * Holds one stress-test project as a JSON-serializable bean: its process and iteration keys, as-of
 * and process start dates, lock state with lock history, and its sheet definitions and categories.
 * The two dates are kept as Date objects but leave and enter JSON only as yyyy-MM-dd strings
 * through the Str accessors, which share one formatter. Lock history entries feed getLastLockDate
 * and getResolvedLastLockDate. isSubstantiallyDifferent decides whether another project differs
 * enough to matter, comparing the dates, process definition key and the set of sheet template
 * keys.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.reps.SheetCategoryRep;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * NON_NULL drops null properties from the output, so an unset date string, a missing lock history
 * or absent sheet lists are left out of the JSON rather than written as null.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Project extends NameItem implements Serializable {

    public final static String PROJECT_MEDIA_TYPE = "application/vnd.sas.stress.rest.project";
    public final static String PROJECT_SHEET_MEDIA_TYPE = "application/vnd.sas.stress.rest.sheet";

    /**
     * Both date-string accessors share this day-only format, so the time of day does not survive
     * the round trip: parsing a formatted string gives midnight of that day in the default time
     * zone.
     */
    private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
        

    private static final long serialVersionUID = -5022601651131364227L;

    private static final Log log = LogFactory.getLog(Project.class);
    
    private int currentIterationNum;
    private int currentIterationKey;    
    /**
     * The raw Date is hidden from JSON; clients see and send it only through getAsOfDateStr and
     * setAsOfDateStr.
     */
    @JsonIgnore
    private Date asOfDate;
    private int processKey;
    private int processDefinitionKey;
    @JsonIgnore
    private Date processStartDate;
    private int processNotificationType;
    private String processDefinitionName;
    private long updatedTimeMillis;
    
    /**
     * A newly built project starts editable until something sets it otherwise.
     */
    private boolean editable = true;
    private List<SheetDefinition> sheetDefinitions;
	private List<SheetCategoryRep> sheetCategories;
	private boolean locked;
	private List<LockHistory> lockHistory;

    public Project() {
        super(ObjectType.Project);
    }

    @JsonIgnore
    public Date getProcessStartDate() {
		return processStartDate;
	}

	@JsonIgnore
	public void setProcessStartDate(Date processStartDate) {
		this.processStartDate = processStartDate;
	}

	/**
	 * A null date yields null, which the NON_NULL setting then leaves out of the JSON.
	 */
	public String getProcessStartDateStr() {
    	String processStartDateStr = null;
    	if (processStartDate != null) {
    		processStartDateStr =  dtFormat.format(processStartDate);
    	}
		return processStartDateStr;
	}

	/**
	 * Null clears the date; text that cannot be parsed is logged and rejected with a validation
	 * message key, and processStartDate keeps its old value.
	 */
	public void setProcessStartDateStr(String processStartDateStr) {
		if (processStartDateStr == null) {
			this.processStartDate = null;
		} else {	    	
			try {
				this.processStartDate = dtFormat.parse(processStartDateStr);
			} catch (ParseException e) {
				log.error("Failed to parse processStartDateStr: " + processStartDateStr, e);
				throw new StressValidationException("services.project.process.start.date.invalid.txt");
			}
		}
	}

	public int getProcessNotificationType() {
		return processNotificationType;
	}

	public void setProcessNotificationType(int processNotificationType) {
		this.processNotificationType = processNotificationType;
	}

	public int getCurrentIterationNum() {
		return currentIterationNum;
	}

	public void setCurrentIterationNum(int currentIterationNum) {
		this.currentIterationNum = currentIterationNum;
	}

	@JsonIgnore
	public Date getAsOfDate() {
		return asOfDate;
	}

	@JsonIgnore
	public void setAsOfDate(Date asOfDate) {
		this.asOfDate = asOfDate;
	}

	public String getAsOfDateStr() {
		String asOfDateStr = null;
		if (asOfDate != null) {
			asOfDateStr = dtFormat.format(asOfDate);
		}
		return asOfDateStr;
	}

	/**
	 * Same contract as setProcessStartDateStr: null clears, bad text throws a validation exception
	 * carrying the as-of message key.
	 */
	public void setAsOfDateStr(String asOfDateStr) {
		if (asOfDateStr == null) {
			this.asOfDate = null;
		} else {	    	
			try {
				this.asOfDate = dtFormat.parse(asOfDateStr);
			} catch (ParseException e) {
				log.error("Failed to parse asOfDateStr: " + asOfDateStr, e);
				throw new StressValidationException("services.project.as.of.date.invalid.txt");
			}
		}
	}

	public void setProcessDefinitionKey(int processDefinitionKey) {
		this.processDefinitionKey = processDefinitionKey;
	}

	public void setProcessDefinitionName(String processDefinitionName) {
		this.processDefinitionName = processDefinitionName;
	}

	/**
	 * Project key and name are aliases for NameItem's key and name, so setProjectKey and setKey
	 * write the same value.
	 */
	public int getProjectKey() {
		return getKey();
	}

	public void setProjectKey(int projectKey) {
		setKey(projectKey);
	}

	public String getProjectName() {
		return getName();
	}

	public void setProjectName(String projectName) {
		setName(projectName);
	}

	/**
	 * Mirrors the timestamp as epoch milliseconds for clients. The copy is refreshed only when the
	 * superclass then reports a non-null updated time; otherwise updatedTimeMillis keeps its
	 * previous value.
	 */
	@Override
	public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
		super.setUpdatedTimestamp(updatedTimestamp);
		if (getUpdatedTime() != null) {
			updatedTimeMillis = updatedTimestamp.getTime(); 
		}
	}

	public long getUpdatedTimeMillis() {
		return updatedTimeMillis;
	}

	public int getProcessKey() {
		return processKey;
	}

	public void setProcessKey(int processKey) {
		this.processKey = processKey;
	}

	public int getProcessDefinitionKey() {
		return processDefinitionKey;
	}

	public String getProcessDefinitionName() {
		return processDefinitionName;
	}

	public void setCurrentIterationKey(int currentIterationKey) {
		this.currentIterationKey = currentIterationKey;
	}

	public int getCurrentIterationKey() {
		return currentIterationKey;
	}
	
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	/**
	 * Entries are appended in call order, and getLastLockDate depends on that order.
	 */
	public void addLockHistory( LockHistory lh ) {
		if ( lockHistory == null ) {
			lockHistory = new ArrayList<LockHistory>();
		}
		lockHistory.add( lh );
	}

	public void setLockHistory(List<LockHistory> lockHistory) {
		this.lockHistory = lockHistory;
	}
	
	public List<LockHistory> getLockHistory() {
		return lockHistory;
	}
	
    /**
     * Locked state as a "1"/"0" flag, hidden from JSON.
     */
    @JsonIgnore
    public String getLockedFlag() {
    	return locked ? "1" : "0";
    }

	public List<SheetDefinition> getSheetDefinitions() {
        return sheetDefinitions;
    }

    public void setSheetDefinitions(List<SheetDefinition> sheetDefinitions) {
        this.sheetDefinitions = sheetDefinitions;
    }

    public void addSheetDefinition(SheetDefinition sheetDefinition) {
        if (this.sheetDefinitions == null) {
            this.sheetDefinitions = new ArrayList<SheetDefinition>();
        }
        this.sheetDefinitions.add(sheetDefinition);
    }

	public List<SheetCategoryRep> getSheetCategories() {
		return sheetCategories;
	}

	public void setSheetCategories(List<SheetCategoryRep> sheetCategories) {
		this.sheetCategories = sheetCategories;
	}

    /**
     * Walks the whole history and keeps the last ProjectLocked entry in list order, not the one
     * with the latest timestamp. For example, locked (A), unlocked, locked (B) gives B's created
     * time. Returns null when there is no history or no lock event.
     */
    @JsonIgnore
    public Date getLastLockDate() {
        Date lostLockDate = null;
        if (this.lockHistory != null) {
            for (LockHistory lh : this.lockHistory) {
                if ( lh.getEventCode() == EventCode.ProjectLocked ) {
                    lostLockDate = lh.getCreatedDTTM();
                }
            }
        }
        return lostLockDate;
    }

    /**
     * The time the project's data is seen as of: its last lock, or now when it was never locked.
     */
    @JsonIgnore
    public Date getResolvedLastLockDate() {
        Date lastLockDate = getLastLockDate();
        return lastLockDate != null ? lastLockDate : new Date();
    }
    
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }

    /**
     * Returns true when any of the four checks fails. It reads other's sheetDefinitions field
     * directly, and other must not be null.
     */
    @JsonIgnore
    public boolean isSubstantiallyDifferent(Project other) {
        boolean isDifferent = !(equal(getAsOfDate(), other.getAsOfDate()) && 
                                equal(getProcessStartDate(), other.getProcessStartDate()) &&
                                getProcessDefinitionKey() == other.getProcessDefinitionKey() && 
                                this.areSheetDefinitionsEqual(other.sheetDefinitions));
        return isDifferent;
    }
    
    /**
     * Null-safe equality: two nulls match and one null does not; Date.equals compares the
     * millisecond values.
     */
    private boolean equal(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
            return true;
        }
        if (d1 == null || d2 == null) {
            return false;
        }
        return d1.equals(d2);
    }
    
    /**
     * Compares only sheet template keys, as sets: the sizes must match and every key in this list
     * must appear somewhere in sds2. Duplicates are not counted, so template keys [1,1,2] against
     * [1,2,2] pass both checks and report equal.
     */
    public boolean areSheetDefinitionsEqual(List<SheetDefinition> sds2) {
        List<SheetDefinition> sds1 = getSheetDefinitions();
        if (sds1 == null && sds2 == null) return true;
        if (sds1 == null || sds2 == null) return false;
        if (sds1.size() != sds2.size()) return false;
        for ( SheetDefinition sd1 : sds1 ) {
            boolean found = false;
            for ( SheetDefinition sd2 : sds2 ) {
                if ( sd1.getSheetTemplateKey() == sd2.getSheetTemplateKey() ) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

}
