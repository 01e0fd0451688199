package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This exception class is designed to handle exception cases where Stress is validating data inputs such as 
 * forms.  A validation method may need to validate more than once thing and get more than one failures.  This 
 * exception allows for multiple validation errors to be cached and used in context.
 */
public class StressValidationException extends StressException {
    private static final long serialVersionUID = 4136086899110859287L;
	
    /**
     * Never null: constructors that receive null errors keep this empty list.
     */
    List<I18NMessage> errors = new ArrayList<>();
    
    public StressValidationException(String keyOfMsg) {
        this(keyOfMsg, Collections.<I18NMessage>emptyList());
    }
    
    public StressValidationException(String keyOfMsg, Object[] params){
    	this(keyOfMsg, params, null);
    }

    public StressValidationException(String keyOfMsg, List<I18NMessage> errors) {
        this(keyOfMsg, null, errors);
    }
    
    public StressValidationException(String keyOfMsg, Object[] params, List<I18NMessage> errors){
    	super(keyOfMsg, params);
    	
    	if (errors!=null) {
            // The given list is kept as is, not copied, and getValidationErrorsRaw returns it.
            this.errors = errors;
        }
    }
    
    public List<String> getValidationErrors() {
        return getValidationErrors(null);
    }
    
    public List<String> getValidationErrors(Locale locale) {
        List<String> errorStrings = new ArrayList<String>();
        for (I18NMessage err : errors) {
            // Each message is localized with the given locale; the no-arg overload passes null.
            errorStrings.add(err.getMessage(locale));
        }
        
        return errorStrings;
    }
    
    public List<I18NMessage> getValidationErrorsRaw(){
    	return errors;
    }

}
