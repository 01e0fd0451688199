/*
 * Exposes the current user's preferences at /prefs: GET lists them, PATCH applies a batch of
 * changes and returns the result, and DELETE removes them. Each call passes getUserName() to the
 * service, so the user is never taken from the path or the body. GET and PATCH wrap their answers
 * the same way, in a ResourceCollection named prefs with the accepted media types.
 */
package com.ralnoro.stress.rest.controller;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.UserPreference;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IUserPreferenceService;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/prefs")
public class UserPreferencesController extends BaseController {
    private final static Log log = LogFactory.getLog(UserPreferencesController.class);
    /**
     * A vendor JSON media type, combined with plain application/json into the accepted-types value
     * that both collection responses carry.
     */
    private static String USER_PREFS_MEDIA_TYPE = "application/vnd.sas.stress.rest.userprefs";
    private static final String USER_PREFS_MEDIA_TYPES  = ResourceCollection.accepts(new String[]{
                    USER_PREFS_MEDIA_TYPE + "+json",
                    "application/json"});

    private IUserPreferenceService userPreferenceService;

    public UserPreferencesController() {
    }

    @Autowired
    public UserPreferencesController( IUserPreferenceService userPreferenceService) {
        this.userPreferenceService = userPreferenceService;
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = { "application/json", "application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<UserPreference>> getUserPreferences() throws Exception {
        List<UserPreference> userPreferences = userPreferenceService.getUserPreferences(getUserName());
        // The list size is passed as one of the collection's long arguments, so an empty
        // preference list yields 0 there.
        ResourceCollection<UserPreference> upc = new ResourceCollection(userPreferences, (long)0, null, (long)userPreferences.size(), null, USER_PREFS_MEDIA_TYPES, "prefs");
        return new ResponseEntity<ResourceCollection<UserPreference>>(upc, HttpStatus.OK);
    }

    /**
     * Applies the posted array of preferences for the current user and returns the list the
     * service reports after the patch.
     */
    @RequestMapping(method = RequestMethod.PATCH, consumes = { "application/json"})
    public @ResponseBody ResponseEntity<ResourceCollection<UserPreference>> patchUserPreferences(@RequestBody UserPreference[] userPreferencesArray) throws Exception {
        Locale locale = getLocale();
        try
        {
            // Converts the posted array to a List for the service, using the backport
            // Arrays.asList, which returns a raw List.
            List<UserPreference> userPreferences = userPreferenceService.patchUserPreferences(getUserName(), Arrays.asList(userPreferencesArray));
            ResourceCollection<UserPreference> upc = new ResourceCollection(userPreferences, (long)0, null, (long)userPreferences.size(), null, USER_PREFS_MEDIA_TYPES, "prefs");
            return new ResponseEntity<ResourceCollection<UserPreference>>(upc, HttpStatus.OK);
            
        } catch (Exception e)
        {
            // Any failure in the patch, whether from the service or from building the response, is
            // logged with its stack trace and reported as 422 with generic localized texts.
            log.error(e,e);
            Error error = new Error(HttpStatus.UNPROCESSABLE_ENTITY.value(), 0, I18NResolver.getText("rest.message.user.pref.patch.fail.txt", locale), null, I18NResolver.getText("rest.remediation.generic.exception.txt", locale), null);
            throw new RestException(error);
        }
    }

    /**
     * Asks the service to delete the current user's preferences; on success the answer is 204 with
     * no body.
     */
    @RequestMapping(method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteUserPreferences() throws Exception 
    {
        userPreferenceService.deleteUserPreferences(getUserName());
    }
}
