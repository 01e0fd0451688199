/*
 * Serves Spring MVC endpoints under /config/hierarchies for hierarchy categories, hierarchies,
 * their line items, target and model mappings, hierarchy mapping specifications, and uploads of
 * historical and future line item data. Each handler logs the call and hands the work to the
 * injected hierarchy service. The config service is used for project checks and the server file
 * service for staged files. Results come back as a ResourceCollection for lists or a plain
 * ResponseEntity for single beans. Service exceptions become a RestException carrying an Error
 * with a status, message id, message and remediation text, mostly looked up with getText for the
 * request locale. Upload handlers always reject empty input first, then confirm the keys exist,
 * then stream the file to the service.
 */
package com.ralnoro.stress.rest.controller;

import static com.ralnoro.commons.rest.util.ResourceCollection.accepts;
import static com.ralnoro.stress.nls.I18NResolver.getText;
import static com.ralnoro.stress.util.Utils.addHeaders;
import static com.ralnoro.stress.util.Utils.hashCodeToWeakETag;
import static org.springframework.http.HttpStatus.CREATED;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.HEAD;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyItemMap;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.HierarchyMaps;
import com.ralnoro.stress.config.bean.ModelHierItemMap;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.rest.services.IServerFileService;
import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.util.AppSettings.AppDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Hierarchy REST Controller.
 */
@Controller
@RequestMapping("/config/hierarchies")
public class HierarchyController extends BaseController
{
    // --------------------------------------------------------------------
    // Static and Instance Fields
    // --------------------------------------------------------------------
    private static final Log log = LogFactory.getLog(HierarchyController.class);
    /**
     * Used as the produces type of every endpoint and as the only type handed to accepts when
     * MEDIA_TYPES is built.
     */
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Vendor media type used only by the /maps endpoints. The bulk POST consumes it, so a POST
     * whose Content-Type is this value goes to addHierarchyMappings and not to the single-mapping
     * handler. GET /maps lists it next to JSON in its produces set.
     */
    private static final String MEDIA_TYPE_HIERARCHY_MAPPING = "application/vnd.sas.stress.rest.config.hierarchy.mapping";
    /**
     * Computed once when the class loads and passed unchanged as the same argument to every
     * ResourceCollection this controller builds.
     */
    private final static String MEDIA_TYPES = accepts(APPLICATION_JSON);

    /**
     * Backs nearly every handler. It also serves as the existence check that each upload endpoint
     * runs before it reads any file.
     */
    private IHierarchyService hierarchyService;
    /**
     * Only used to confirm that a project key exists before future data is uploaded; no other
     * handler touches it.
     */
    private IConfigService configService;
    /**
     * Only used by the two FromServer upload handlers, to look up a staged file and to obtain a
     * local copy of it.
     */
    private IServerFileService fileService;

    /**
     * Constructor.
     */
    public HierarchyController()
    {
    }

    /**
     * Constructor.
     * @param hierarchyService Hierarchy Service.
     * @param configService - config service
     * @param fileService - server file service
     */
    @Autowired
    public HierarchyController(IHierarchyService hierarchyService, IConfigService configService,
        IServerFileService fileService)
    {
        // Spring injects through this constructor because of @Autowired. An instance built with
        // the no-arg constructor keeps all three services null, so every handler would throw
        // NullPointerException at its first service call.
        this.hierarchyService = hierarchyService;
        this.configService = configService;
        this.fileService = fileService;
    }

    // --------------------------------------------------------------------
    // /hierarchyCategories
    // --------------------------------------------------------------------
    /**
     * List hierarchy categories.
     * @return a list of hierarchy Categories.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/categories", method = { GET, HEAD }, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<ResourceCollection<HierarchyCategory>> listHierarchyCategories() throws Exception
    {
        log.info("listHierarchyCategories");
        // The service's full list is returned at once; nothing here pages or filters it.
        List<HierarchyCategory> list = this.hierarchyService.listHierarchyCategories();
        // list.size() is passed as the count, so an empty list gives a collection reporting 0
        // items. A null list from the service would throw NullPointerException at this line before
        // any response is built.
        ResourceCollection<HierarchyCategory> rc = new ResourceCollection<HierarchyCategory>(list, 0, null, list.size(), null,
            MEDIA_TYPES, "hierarchyCategories");
        return new ResponseEntity<ResourceCollection<HierarchyCategory>>(rc, HttpStatus.OK);
    }

    /**
     * Retrieve a hierarchy category.
     * @param categoryKey Category key.
     * @return a hierarchy category.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/categories/{categoryKey}", method = { GET, HEAD }, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<HierarchyCategory> getHierarchyCategory(@PathVariable("categoryKey") int categoryKey)
        throws Exception
    {
        log.info("getHierarchyCategory categoryKey=" + categoryKey);
        try
        {
            // Only EmptyResultDataAccessException, which Spring's data access layer raises when a
            // single-result lookup finds no row, becomes a 404. Any other exception propagates
            // unchanged.
            HierarchyCategory cat = this.hierarchyService.getHierarchyCategory(categoryKey);
            return new ResponseEntity<HierarchyCategory>(cat, HttpStatus.OK);
        }
        catch (EmptyResultDataAccessException e)
        {
            // The help link points clients to the static GET_404 document. For key 7 the message
            // reads No hierarchy category with id '7' exists, and the message id is 0.
            Links links = new Links();
            links.add(new Link("GET", "help", "/static/doc/GET_404"));
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,  String.format("No hierarchy category with id '%d' exists",
                categoryKey), null, "Specify a valid hierarchy category id", links);
            throw new RestException(err);
        }
    }

    /**
     * Add a new hierarchy category.
     * @param category Category to create.
     * @return hierarchy category
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/categories", method = POST, produces = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<HierarchyCategory> addHierarchyCategory(@RequestBody HierarchyCategory category)
        throws Exception
    {
        log.info("addHierarchyCategory name=" + category.getName());
        // The object returned by the service is what goes back to the client, not the request
        // body, so any key the service assigns is visible in the 201 response.
        HierarchyCategory createdCategory = this.hierarchyService.createHierarchyCategory(category);
        return new ResponseEntity<HierarchyCategory>(createdCategory, HttpStatus.CREATED);
    }

    /**
     * Delete a hierarchy category.
     * @param categoryKey Category key to delete.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/categories/{categoryKey}", method = DELETE, produces = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteHierarchyCategory(@PathVariable("categoryKey") int categoryKey) throws Exception
    {
        log.info("deleteHierarchyCategory categoryKey=" + categoryKey);
        // Read before the service call so that both catch blocks can build their text for the
        // caller's locale.
        Locale locale = getLocale();
        try
        {
            this.hierarchyService.deleteHierarchyCategory(categoryKey);
        }
        catch (StressException ve)
        {
            // A service refusal becomes 403. It reuses the exception's own message id and
            // localized message, and the remediation text is formatted with the category key.
            log.error(ve, ve);
            Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale),
                null, getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, categoryKey), null);
            throw new RestException(error);
        }
        catch (SecurityException se)
        {
            // A SecurityException also maps to 403, but with message id 0 and fixed English text
            // instead of getText. No help links are attached.
            log.error(se, se);
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, String.format("No hierarchy category with id '%d' exists",
                    categoryKey), null, "Specify a valid hierarchy category id", null);
            throw new RestException(error);
        }
    }

    /**
     * Update a specific hierarchy category.
     * @param categoryKey Key of Category to update.
     * @param category Category.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/categories/{categoryKey}", method = PUT, produces = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void updateHierarchyCategory(@PathVariable("categoryKey") int categoryKey, @RequestBody HierarchyCategory category)
        throws Exception
    {
        log.info("updateHierarchyCategory categoryKey=" + categoryKey);
        // The path key overwrites any key in the body, so PUT /categories/5 always updates
        // category 5 whatever key the JSON carries. The handler sends no body and answers 204.
        category.setCategoryKey(categoryKey);
        this.hierarchyService.updateHierarchyCategory(category);
    }

    // --------------------------------------------------------------------
    // /hierarchies
    // --------------------------------------------------------------------
    /**
     * List all hierarchies.
     * @return A list of hierarchies.
     */
    @RequestMapping(method = { GET, HEAD }, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<ResourceCollection<Hierarchy>> listHierarchies() throws Exception
    {
        log.info("listHierarchies");
        // Same pattern as the category list. The whole service list is wrapped, and its size is
        // the count.
        List<Hierarchy> hierarchies = this.hierarchyService.listHierarchies();
        ResourceCollection<Hierarchy> rc = new ResourceCollection<Hierarchy>(hierarchies, 0, null, hierarchies.size(), null,
            MEDIA_TYPES, "hierarchies");
        return new ResponseEntity<ResourceCollection<Hierarchy>>(rc, HttpStatus.OK);
    }

    /**
     * List all hierarchy details.
     * @return A list of hierarchy details.
     */
    @RequestMapping(value = "/details", method = { GET, HEAD }, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<ResourceCollection<HierarchyDetail>> listHierarchyDetails() throws Exception
    {
        log.info("listHierarchyDetails");
        // Details are listed under the collection name hierarchyDetails, separately from the plain
        // hierarchy list above.
        List<HierarchyDetail> hierarchies = this.hierarchyService.listHierarchyDetails();
        ResourceCollection<HierarchyDetail> rc = new ResourceCollection<HierarchyDetail>(hierarchies, 0, null, hierarchies.size(), null,
            MEDIA_TYPES, "hierarchyDetails");
        return new ResponseEntity<ResourceCollection<HierarchyDetail>>(rc, HttpStatus.OK);
    }

    /**
     * Get a specific hierarchy.
     * @param hierarchyKey Hierarchy key.
     * @return Hierarchy
     */
    @RequestMapping(value = "/{hierarchyKey}", method = { GET, HEAD }, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<Hierarchy> getHierarchy(@PathVariable("hierarchyKey") int hierarchyKey) throws Exception
    {
        log.info("getHierarchy hierarchyKey=" + hierarchyKey);
        try
        {
            // As with categories, only the empty-result exception maps to 404, and the message
            // embeds the requested key.
            Hierarchy hierarchy = this.hierarchyService.getHierarchy(hierarchyKey);
            return new ResponseEntity<Hierarchy>(hierarchy, HttpStatus.OK);
        }
        catch (EmptyResultDataAccessException e)
        {
            Links links = new Links();
            links.add(new Link("GET", "help", "/static/doc/GET_404"));
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,  String.format("No hierarchy with id '%d' exists",
                hierarchyKey), null, "Specify a valid hierarchy id", links);
            throw new RestException(err);
        }
    }

    /**
     * Add a new hierarchy.
     * @param hierarchy Hierarchy to create.
     * @return hierarchy Hierarchy created.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(method = POST, produces = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<Hierarchy> addHierarchy(@RequestBody Hierarchy hierarchy) throws Exception
    {
        log.info("addHierarchy name=" + hierarchy.getName());
        // The created hierarchy returned by the service supplies both the ETag and the key in
        // Location, so both describe the stored record and not the request.
        Hierarchy createdHierarchy = this.hierarchyService.createHierarchy(hierarchy);
        // The weak ETag is derived only from hashCode of the created object, so two hierarchies
        // with equal hash codes get the same tag.
        String etag = hashCodeToWeakETag(createdHierarchy.hashCode());
        // addHeaders receives the current time in milliseconds along with the ETag, and its result
        // is the header set the Location is then added to.
        HttpHeaders rh = addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
        // The Location header uses the path "/config/hierarchies/" plus the new key. This path
        // includes the "/config" prefix from the class mapping.
        Link l = new Link(GET.toString(), "self", "/config/hierarchies/" + createdHierarchy.getHierarchyKey());
        // Only the link's href is used. For a new key of 12 the header becomes Location:
        // /config/hierarchies/12.
        rh.add("Location", l.getHref());
        return new ResponseEntity<Hierarchy>(createdHierarchy, rh, CREATED);
    }

    /**
     * Delete a hierarchy.
     * @param hierarchyKey Hierarchy key to delete.
     */
    @RequestMapping(value = "/{hierarchyKey}", method = DELETE, produces = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteHierarchy(@PathVariable("hierarchyKey") int hierarchyKey) throws Exception
    {
        log.info("deleteHierarchy hierarchyKey=" + hierarchyKey);
        // Fetched up front because both failure branches localize their message and remediation.
        Locale locale = getLocale();
        try
        {
            this.hierarchyService.deleteHierarchy(hierarchyKey);
        }
        catch (StressException ve)
        {
            // A StressException becomes 403 with the service's own message id and localized text.
            // The remediation names the hierarchy key.
            log.error(ve, ve);
            Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale),
                null, getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, hierarchyKey), null);
            throw new RestException(error);
        }
        catch (SecurityException se)
        {
            // Unlike the category delete, this SecurityException branch looks up both the message
            // and the remediation with getText, using message id 0.
            log.error(se, se);
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, getText("services.hierarchy.delete.id.not.exist.fmt.txt", locale, hierarchyKey),
                null, getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, hierarchyKey), null);
            throw new RestException(error);
        }
    }

    /**
     * Update a specific hierarchy.
     * @param hierarchyKey Hierarchy key.
     * @param hierarchy hierarchy being updated.
     * @return the updated hierarchy.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/{hierarchyKey}", method = PUT, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<Hierarchy> updateHierarchy(@PathVariable("hierarchyKey") int hierarchyKey,
        @RequestBody Hierarchy hierarchy) throws Exception
    {
        log.info("updateHierarchy hierarchyKey=" + hierarchyKey);
        // The path key wins over any key in the body, just as in the category update.
        hierarchy.setHierarchyKey(hierarchyKey);
        // The service's returned hierarchy replaces the local reference and goes back with 200,
        // whereas the category update returns no body.
        hierarchy = this.hierarchyService.updateHierarchy(hierarchy);
        return new ResponseEntity<Hierarchy>(hierarchy, HttpStatus.OK);
    }

    /**
     * Get all hierarchy line items for a given hierarchy.
     * @param hierarchyKey Hierarchy key.
     * @return list of hierarchy line items.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/{hierarchyKey}/items", method = { GET, HEAD }, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<ResourceCollection<HierarchyLineItem>> listHierarchyItems(@PathVariable("hierarchyKey") int hierarchyKey)
        throws Exception
    {
        log.info("listHierarchyItems hierarchyKey=" + hierarchyKey);
        // Items for the one hierarchy in the path, wrapped whole under the name hierarchyItems.
        List<HierarchyLineItem> items = this.hierarchyService.listHierarchyLineItems(hierarchyKey);
        ResourceCollection<HierarchyLineItem> rc = new ResourceCollection<HierarchyLineItem>(items, 0, null, items.size(), null,
            MEDIA_TYPES, "hierarchyItems");
        return new ResponseEntity<ResourceCollection<HierarchyLineItem>>(rc, HttpStatus.OK);
    }

    /**
     * Upload (add) line items associated with this hierarchy.
     * @param hierarchyKey Hierarchy key.
     * @param file The file.
     * @return List of updated line items.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/{hierarchyKey}/items", method = POST, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<ResourceCollection<HierarchyLineItem>> uploadHierarchyLineItems(@PathVariable("hierarchyKey") int hierarchyKey,
        @RequestParam("file") MultipartFile file) throws Exception
    {
        // Taken before anything else because every failure path, including the empty-file branch,
        // builds its text for this locale.
        Locale locale = getLocale();
        // An empty upload goes straight to the else branch with 400, before the hierarchy lookup
        // or any stream read.
        if (!file.isEmpty())
        {
            // This starting list is always replaced by the service result or abandoned when an
            // exception is thrown, so it is never returned as is.
            List<HierarchyLineItem> items = new ArrayList<HierarchyLineItem>();
            // first, validate key
            try
            {
                // Existence check only; the result is discarded. Any exception, not just a
                // not-found one, becomes 400 naming the key, so no file content is parsed for a
                // hierarchy that cannot be read.
                this.hierarchyService.getHierarchy(hierarchyKey);
            }
            catch (Exception e)
            {
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt", locale, hierarchyKey),
                    null, getText("rest.hierarchy.import.hierarchy.key.remediation.txt", locale), null);
                throw new RestException(error);
            }
            try
            {
                // The service parses the uploaded stream for this hierarchy and returns the line
                // items, which become the response body.
                items = this.hierarchyService.handleHierarchyLineItemsAsInputStream(hierarchyKey, file.getInputStream());
            }
            catch (StressValidationException ve)
            {
                // The exception's localized validation errors are passed in the Error's fourth
                // argument, which the I/O branch leaves null.
                log.error(ve, ve);
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                    ve.getValidationErrors(locale), getText("rest.bad.file.post.remediation.txt", locale), null);
                throw new RestException(error);
            }
            catch (IOException ioe)
            {
                // A failure while reading the upload gets a generic corrupt-file message with id
                // 0, since no service message id is available.
                log.error(ioe, ioe);
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.corrupt.file.post.generic.problem.txt", locale), null,
                    getText("rest.bad.file.post.remediation.txt", locale), null);
                throw new RestException(error);
            }
            // The items the service produced are returned with status 200.
            ResourceCollection<HierarchyLineItem> rc = new ResourceCollection<HierarchyLineItem>(items, 0, null, items.size(), null,
                MEDIA_TYPES, "hierarchyItems");
            return new ResponseEntity<ResourceCollection<HierarchyLineItem>>(rc, HttpStatus.OK);
        }
        else
        {
            // Empty-file rejection uses message id 0 and the same remediation key as the other
            // upload failures.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.empty.file.post.txt", locale), null,
                getText("rest.bad.file.post.remediation.txt", locale), null);
            throw new RestException(error);
        }
    }

    /**
     * Update all of the hierarchy mapping information.
     * @param hierarchyKey Hierarchy Key
     * @param hierMaps Hierarchy maps
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/{hierarchyKey}/targetMappings", method = PUT, produces = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void updateHierarchyMaps(@PathVariable("hierarchyKey") int hierarchyKey, @RequestBody HierarchyMaps hierMaps)
        throws Exception
    {
        log.info("updateHierarchyMaps hierarchyKey=" + hierarchyKey);
        Locale locale = getLocale();
        try
        {
            // update any hierarchy line items which may be mapped
            if (hierMaps.getHierarchyMapInfos() != null)
            {
                // Entries whose key differs from the path key are skipped without error. With
                // infos for keys 3 and 4 sent to /4/targetMappings, only the key-4 entry's line
                // items are updated.
                for (HierarchyDetail detail : hierMaps.getHierarchyMapInfos())
                    if (detail.getHierarchyKey() == hierarchyKey)
                    {
                        // Inside this branch detail.getHierarchyKey() equals hierarchyKey, so the
                        // path key is what the service receives.
                        this.hierarchyService.handleUpdateHierarchyLineItems(detail.getHierarchyKey(), detail.getLineItems());
                    }
            }
            // update down-stream mappings
            if (hierMaps.getModelHierItemMaps() != null)
            {
                // Runs only after all line item updates. If this call throws, the line item calls
                // above have already been made.
                this.hierarchyService.updateModelHierarchyItemMappings(hierarchyKey, hierMaps.getModelHierItemMaps());
            }
        }
        catch (StressValidationException ve)
        {
            // Only StressValidationException becomes 400 with its validation errors; any other
            // exception from either step propagates unchanged.
            log.error(ve, ve);
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                ve.getValidationErrors(locale), getText("rest.bad.data.put.txt", locale), null);
            throw new RestException(error);
        }
    }

    /**
     * Get hierarchy maps for a hierarchy
     * @param hierarchyKey Hierarchy Key.
     * @return the hierarchy maps of the hierarchy.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/{hierarchyKey}/targetMappings", method = { GET, HEAD }, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<HierarchyMaps> getHierarchyMaps(@PathVariable("hierarchyKey") int hierarchyKey) throws Exception
    {
        log.info("getHierarchyMaps hierarchyKey=" + hierarchyKey);
        // Returns the service's HierarchyMaps for the key as is, with 200.
        HierarchyMaps hierMaps = this.hierarchyService.getHierarchyMaps(hierarchyKey);
        return new ResponseEntity<HierarchyMaps>(hierMaps, HttpStatus.OK);
    }

    /**
     * Update hierarchy line items into model hierarchy mappings.
     * @param hierarchyKey the Hierarchy Key.
     * @param maps Model Hierarchy Item Mappings.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/{hierarchyKey}/modelMappings", method = PUT, produces = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void updateModelHierItemMaps(@PathVariable("hierarchyKey") int hierarchyKey, @RequestBody List<ModelHierItemMap> maps)
        throws Exception
    {
        log.info("updateModelHierItemMaps hierarchyKey=" + hierarchyKey);
        // The same service call as the second step of updateHierarchyMaps, without the line item
        // step. It answers 204.
        this.hierarchyService.updateModelHierarchyItemMappings(hierarchyKey, maps);
    }

    // -------------------------------------------
    /**
    * Retrieve the Model Hierarchy Item Mappings for a given hierarchy.
    * @param hierarchyKey the Hierarchy key.
    * @return Model Hierarchy Item Mappings.
    * @throws Exception if a problem occurs.
    */
    @RequestMapping(value = "/{hierarchyKey}/modelMappings", method = { GET, HEAD }, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelHierItemMap>> getModelHierItemMaps(@PathVariable("hierarchyKey") int hierarchyKey)
        throws Exception
    {
        log.info("getModelHierItemMaps hierarchyKey=" + hierarchyKey);
        // Model hierarchy item mappings for one hierarchy, wrapped whole with their count.
        List<ModelHierItemMap> maps = this.hierarchyService.getModelHierarchyItemMappings(hierarchyKey);
        ResourceCollection<ModelHierItemMap> rc = new ResourceCollection<ModelHierItemMap>(maps, 0, null, maps.size(), null,
            MEDIA_TYPES, "ModelHierItemMap");
        return new ResponseEntity<ResourceCollection<ModelHierItemMap>>(rc, HttpStatus.OK);
    }

    // --------------------------------------------------------------------
    // Pair of Hierarchies, one source, one target
    // /config/hierarchies/maps
    // --------------------------------------------------------------------

    /**
    * Get the list of hierarchy mapping specifications for this system.
    * @return List of hierarchy mapping specifications.
    * @throws Exception if a problem occurs.
    */
    @RequestMapping(value = "/maps", method = { GET, HEAD }, produces = { APPLICATION_JSON,
        MEDIA_TYPE_HIERARCHY_MAPPING })
    @ResponseBody
    public ResponseEntity<ResourceCollection<HierarchyMapping>> listHierarchyMappings() throws Exception
    {
        log.info("listHierarchyMapPairs");
        // The produces set lets clients accepting either JSON or the mapping media type reach this
        // handler; the list itself comes straight from the service.
        List<HierarchyMapping> mapPairs = this.hierarchyService.listHierarchyMappings();
        ResourceCollection<HierarchyMapping> rc = new ResourceCollection<HierarchyMapping>(mapPairs, 0, null, mapPairs.size(),
            null, MEDIA_TYPES, "hierarchyMap");
        return new ResponseEntity<ResourceCollection<HierarchyMapping>>(rc, HttpStatus.OK);
    }

    /**
    * Add a new hierarchy mapping pair.
    * @param mapping   Mapping specification to create.
    * @return HierarchyMapping  Hierarchy mapping specification created
    * @throws Exception if a problem occurs.
    */
    @RequestMapping(value = "/maps", method = POST, produces = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<HierarchyMapping> addHierarchyMapping(@RequestBody HierarchyMapping mapping)
        throws Exception
    {
        log.info("addHierarchyMapping");
        // This handler receives POST /maps requests whose Content-Type is not the mapping media
        // type, and it takes a single mapping.
        Locale locale = getLocale();
        try
        {
            // The parameter is replaced by the service result, so the response carries the created
            // mapping rather than the request body.
            mapping = this.hierarchyService.createHierarchyMapping(mapping);
        }
        catch (StressValidationException ve)
        {
            log.error(ve, ve);
            // Validation failures become 400 with the service's message id, localized message and
            // validation errors.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                ve.getValidationErrors(locale), getText("rest.bad.data.put.txt", locale), null);
            throw new RestException(error);
        }
        return new ResponseEntity<HierarchyMapping>(mapping, HttpStatus.CREATED);
    }

    /**
     * Add a new hierarchy mapping pair(s).
     * @param mappings   Mapping specifications to create.
     * @return Hierarchy mapping specifications created
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/maps", method = POST, produces = { APPLICATION_JSON, MEDIA_TYPE_HIERARCHY_MAPPING }, consumes = {
        MEDIA_TYPE_HIERARCHY_MAPPING })
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ResourceCollection<HierarchyMapping>> addHierarchyMappings(@RequestBody List<HierarchyMapping> mappings)
        throws Exception
    {
        log.info("addHierarchyMappings");
        Locale locale = getLocale();
        try
        {
            // The whole list is created in one service call, and its result replaces the parameter
            // before being wrapped.
            mappings = this.hierarchyService.createHierarchyMappings(mappings);
        }
        catch (StressValidationException ve)
        {
            log.error(ve, ve);
            // A failure anywhere in the batch becomes one 400 with the service's validation
            // errors; the handler returns no partial collection.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                ve.getValidationErrors(locale), getText("rest.bad.data.put.txt", locale), null);
            throw new RestException(error);
        }
        // Wrapped under the name hierarchyMappings with the returned list's size as the count, and
        // sent back with 200.
        ResourceCollection<HierarchyMapping> rc = new ResourceCollection<HierarchyMapping>(mappings, 0, null, mappings.size(),
            null, MEDIA_TYPES, "hierarchyMappings");
        return new ResponseEntity<ResourceCollection<HierarchyMapping>>(rc, HttpStatus.OK);
    }

    /**
    * Delete a hierarchy mapping specification.
    * @param mapspecKey Mapping specification key to delete.
    * @throws Exception if a problem occurs.
    */
    @RequestMapping(value = "/maps/{mapspecKey}", method = DELETE, produces = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteHierarchyMapping(@PathVariable("mapspecKey") int mapspecKey) throws Exception
    {
        log.info("deleteHierarchyMapPair mapspecKey=" + mapspecKey);
        Locale locale = getLocale();
        try
        {
            // Deletes one mapping specification by the key in the path.
            this.hierarchyService.deleteHierarchyMapping(mapspecKey);
        }
        catch (StressException ve)
        {
            log.error(ve, ve);
            // Unlike the category and hierarchy deletes, a StressException here yields 400 rather
            // than 403, and there is no SecurityException branch.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                null, getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, mapspecKey), null);
            throw new RestException(error);
        }
    }

    /**
     * Delete a list of hierarchy mapping specification.
     * @param hierarchyMappingKeys  Mapping specification key(s) to delete.
     * @throws Exception if a problem occurs.
     */
    @RequestMapping(value = "/maps", method = DELETE, produces = APPLICATION_JSON, consumes = APPLICATION_JSON)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteHierarchyMappings(@RequestBody List<Integer> hierarchyMappingKeys) throws Exception
    {
        // The key list is logged through List.toString, so keys 3 and 8 appear as [3, 8].
        log.info("deleteHierarchyMappings hierarchyMappingKeys=" + hierarchyMappingKeys);
        Locale locale = getLocale();
        try
        {
            // All keys go to the service in one call. A failure yields a single 400 whose
            // remediation is the generic multiple-keys text, which names no key.
            this.hierarchyService.deleteHierarchyMappings(hierarchyMappingKeys);
        }
        catch (StressException ve)
        {
            log.error(ve, ve);
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                null, getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale), null);
            throw new RestException(error);
        }
    }

    // ----------------------------------------------------------
    // Retrieve the full hierarchy item mapping for a specific mapping specification
    /**
    * Retrieve the hierarchy item mapping of a mapping specification.
    * @param mapspecKey Mapping specification key.
    * @return the hierarchy item mapping.
    * @throws Exception if a problem occurs.
    */
    @RequestMapping(value = "/maps/{mapspecKey}/itemMap", method = { GET, HEAD }, produces = APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<HierarchyItemMap> getHierarchyItemMap(@PathVariable("mapspecKey") int mapspecKey) throws Exception
    {
        log.info("getHierarchyItemMap mapspecKey=" + mapspecKey);
        // The item mapping is looked up by mapping specification key, not by hierarchy key.
        HierarchyItemMap itemMap = this.hierarchyService.getHierarchyLineItemMappings(mapspecKey);
        return new ResponseEntity<HierarchyItemMap>(itemMap, HttpStatus.OK);
    }

    // ----------------------------------------------------------
    // History - upload historical data file to support a hierarchy
    /**
     * Upload hierarchy line item history from a file.
     * @param hierarchyKey the hierarchy key.
     * @param file a history file.
     * @param deleteAll whether to delete all existing data first.
     * @throws Exception if the file cannot be parsed or its contents are invalid.
     */
    @RequestMapping(value = "/{hierarchyKey}/lineItemHistoricalData", method = POST, produces = APPLICATION_JSON)
    @ResponseBody
    public void uploadHierarchyLineItemHistoricalData(@PathVariable("hierarchyKey") int hierarchyKey,
        @RequestParam("file") MultipartFile file,
        @RequestParam(value = "deleteAll", required = false, defaultValue = "false") boolean deleteAll)
        throws Exception
    {
        // Locale first, since every rejection path below builds localized text.
        Locale locale = getLocale();
        // An empty file is rejected with 400 before the hierarchy check or any read.
        if (!file.isEmpty())
        {
            // first, validate key
            try
            {
                // Existence check only; any exception becomes 400 naming the key, before the file
                // is read.
                this.hierarchyService.getHierarchy(hierarchyKey);
            }
            catch (Exception e)
            {
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt", locale, hierarchyKey),
                    null, getText("rest.hierarchy.import.hierarchy.key.remediation.txt", locale), null);
                throw new RestException(error);
            }
            try
            {
                // The client-side file name travels with the stream. deleteAll defaults to false
                // when the request parameter is absent.
                String fileName = file.getOriginalFilename();
                this.hierarchyService.handleHierarchyLineItemHistoricalDataAsInputStream(hierarchyKey, fileName,
                    file.getInputStream(), deleteAll);
            }
            catch (StressValidationException ve)
            {
                // The service's validation errors are returned with the file remediation text.
                log.error(ve, ve);
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                    ve.getValidationErrors(locale), getText("rest.bad.file.post.remediation.txt", locale), null);
                throw new RestException(error);
            }
            catch (IOException ioe)
            {
                // I/O errors get message id 0 and the generic corrupt-file text.
                log.error(ioe, ioe);
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.corrupt.file.post.generic.problem.txt", locale), null,
                    getText("rest.bad.file.post.remediation.txt", locale), null);
                throw new RestException(error);
            }
        }
        else
        {
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.empty.file.post.txt", locale), null,
                getText("rest.bad.file.post.remediation.txt", locale), null);
            throw new RestException(error);
        }
    }

    // ----------------------------------------------------------
    // History - upload historical data file to support a hierarchy from Server File
    /**
     * Upload hierarchy line item history from a server file.
     * @param hierarchyKey the hierarchy key.
     * @param fileId the file id.
     * @param deleteAll whether to delete all existing data first.
     * @throws Exception if the file cannot be parsed or its contents are invalid.
     */
    @RequestMapping(value = "/{hierarchyKey}/lineItemHistoricalDataFromServer", method = POST, produces = APPLICATION_JSON)
    @ResponseBody
    public void uploadHierarchyLineItemHistoricalDataFromServer(@PathVariable("hierarchyKey") int hierarchyKey,
        @RequestParam("fileId") String fileId,
        @RequestParam(value = "deleteAll", required = false, defaultValue = "false") boolean deleteAll)
        throws Exception
    {
        Locale locale = getLocale();
        // The staged-file lookup runs before fileId is checked, because the condition below needs
        // its result.
        ServerFile serverFile = this.fileService.getFile(fileId, AppDir.staging);
        // The handler goes on only when fileId is non-empty and the staging lookup found a file;
        // otherwise it answers 400 with fileId in the message. The parameter is required, but an
        // empty string still fails here.
        if (fileId != null && !fileId.isEmpty() && serverFile != null)
        {
            // first, validate key
            try
            {
                // Hierarchy existence is checked before any local copy is made, so a bad key
                // leaves nothing to clean up.
                this.hierarchyService.getHierarchy(hierarchyKey);
            }
            catch (Exception e)
            {
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt", locale, hierarchyKey),
                    null, getText("rest.hierarchy.import.hierarchy.key.remediation.txt", locale), null);
                throw new RestException(error);
            }
            //get temp file
            File tempFile = null;
            // Both are declared outside the try so that finally can release them. Both stay null
            // if getLocalCopy throws.
            FileInputStream fis = null;
            try
            {
                // The service reads a local copy of the staged file rather than the staged file
                // itself, and finally deletes that copy.
                tempFile = this.fileService.getLocalCopy(fileId, AppDir.staging);
                fis = new FileInputStream(tempFile);
                // The name passed on is the ServerFile's name, not the name of the local copy.
                this.hierarchyService.handleHierarchyLineItemHistoricalDataAsInputStream(hierarchyKey, serverFile.getName(),
                    fis, deleteAll);
            }
            catch (StressValidationException ve)
            {
                // Server-file failures use the server-file remediation text instead of the upload
                // one.
                log.error(ve, ve);
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                    ve.getValidationErrors(locale), getText("rest.bad.server.file.post.remediation.txt", locale),
                    null);
                throw new RestException(error);
            }
            catch (IOException ioe)
            {
                // I/O failures report the generic corrupt server-file message with id 0.
                log.error(ioe, ioe);
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0,  getText("rest.corrupt.server.file.post.generic.problem.txt", locale),
                    null, getText("rest.bad.server.file.post.remediation.txt", locale), null);
                throw new RestException(error);
            }
            finally
            {
                // The stream is closed before the copy is deleted, since an open file may not be
                // deletable on some platforms. Close errors are swallowed so they cannot replace
                // an exception already in flight.
                if (fis != null)
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e)
                    {
                    }
                // File.delete reports failure by returning false, which is ignored here. Deletion
                // is attempted after success and after every failure raised inside the try.
                if (tempFile != null)
                    try
                    {
                        tempFile.delete();
                    }
                    catch (Exception e)
                    {
                    }
            }
        }
        else
        {
            // Covers both an empty fileId and a file the staging lookup did not find, with fileId
            // formatted into the message.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.empty.server.file.post.fmt.txt", locale, fileId), null,
                getText("rest.bad.server.file.post.remediation.txt", locale), null);
            throw new RestException(error);
        }
    }

    // ----------------------------------------------------------
    // Future - upload future data file to support a hierarchy projection
    /**
     * Upload hierarchy line item future view from a file.
     * @param hierarchyKey the hierarchy key.
     * @param projectKey the project key.
     * @param file a future data file.
     * @param deleteAll whether to delete all existing data first.
     * @throws Exception if the file cannot be parsed or its contents are invalid.
     */
    @RequestMapping(value = "/{hierarchyKey}/lineItemFutureData", method = POST, produces = APPLICATION_JSON)
    @ResponseBody
    public void uploadHierarchyLineItemFutureData(@PathVariable("hierarchyKey") Integer hierarchyKey,
        @RequestParam("projectKey") Integer projectKey, @RequestParam("file") MultipartFile file,
        @RequestParam(value = "deleteAll", required = false, defaultValue = "false") boolean deleteAll)
        throws Exception
    {
        // Locale first, since every rejection builds localized text.
        Locale locale = getLocale();
        // An empty file is rejected before either key is checked.
        if (!file.isEmpty())
        {
            // first, validate keys
            try
            {
                // The hierarchy is checked before the project, so when both keys are bad only the
                // hierarchy error is reported.
                this.hierarchyService.getHierarchy(hierarchyKey);
            }
            catch (Exception e)
            {
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt", locale, hierarchyKey),
                    null, getText("rest.hierarchy.import.hierarchy.key.remediation.txt", locale), null);
                throw new RestException(error);
            }
            try
            {
                // Existence check only; any exception becomes 400 naming the project key.
                this.configService.getProject(projectKey);
            }
            catch (Exception e)
            {
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("services.project.id.not.exist.fmt.txt", locale, projectKey),
                    null, getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
                throw new RestException(error);
            }
            try
            {
                // The client's original file name goes to the service with both keys, the stream
                // and deleteAll.
                String fileName = file.getOriginalFilename();
                this.hierarchyService.handleHierarchyLineItemFutureDataAsInputStream(hierarchyKey, projectKey,
                    fileName, file.getInputStream(), deleteAll);
            }
            catch (StressValidationException ve)
            {
                log.error(ve, ve);
                // Validation errors from the service are returned with the upload remediation
                // text.
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                    ve.getValidationErrors(locale), getText("rest.bad.file.post.remediation.txt", locale), null);
                throw new RestException(error);
            }
            catch (IOException ioe)
            {
                log.error(ioe, ioe);
                // I/O failures while reading the upload give the generic corrupt-file message with
                // id 0.
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.corrupt.file.post.generic.problem.txt", locale), null,
                    getText("rest.bad.file.post.remediation.txt", locale), null);
                throw new RestException(error);
            }
        }
        else
        {
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.empty.file.post.txt", locale), null,
                getText("rest.bad.file.post.remediation.txt", locale), null);
            throw new RestException(error);
        }
    }

    // ----------------------------------------------------------
    // Future - upload future data file to support a hierarchy projection from Server File
    /**
     * Upload hierarchy line item future view from a server file.
     * @param hierarchyKey the hierarchy key.
     * @param projectKey the project key.
     * @param fileId the file id.
     * @param deleteAll whether to delete all existing data first.
     * @throws Exception if the file cannot be parsed or its contents are invalid.
     */
    @RequestMapping(value = "/{hierarchyKey}/lineItemFutureDataFromServer", method = POST, produces = APPLICATION_JSON)
    @ResponseBody
    public void uploadHierarchyLineItemFutureDataFromServer(@PathVariable("hierarchyKey") Integer hierarchyKey,
        @RequestParam("projectKey") Integer projectKey, @RequestParam("fileId") String fileId,
        @RequestParam(value = "deleteAll", required = false, defaultValue = "false") boolean deleteAll)
        throws Exception
    {
        Locale locale = getLocale();
        // As in the historical variant, the staging lookup runs first because the condition below
        // depends on it.
        ServerFile serverFile = this.fileService.getFile(fileId, AppDir.staging);
        // Both a non-empty fileId and a found staged file are needed; otherwise the handler
        // answers 400 naming fileId.
        if (fileId != null && !fileId.isEmpty() && serverFile != null)
        {
            // first, validate keys
            try
            {
                // The hierarchy is checked first, then the project, and both checks happen before
                // any local copy exists.
                this.hierarchyService.getHierarchy(hierarchyKey);
            }
            catch (Exception e)
            {
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt", locale, hierarchyKey),
                    null, getText("rest.hierarchy.import.hierarchy.key.remediation.txt", locale), null);
                throw new RestException(error);
            }
            // Declared before the project check, but the copy is only made after that check
            // passes, so a bad project key leaves nothing to delete.
            File tempFile = null;
            FileInputStream fis = null;
            try
            {
                // Any exception from the project lookup becomes 400 naming the project key.
                this.configService.getProject(projectKey);
            }
            catch (Exception e)
            {
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("services.project.id.not.exist.fmt.txt", locale, projectKey),
                    null, getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
                throw new RestException(error);
            }
            try
            {
                // The local copy of the staged file is what the service reads. finally closes and
                // deletes it.
                tempFile = this.fileService.getLocalCopy(fileId, AppDir.staging);
                fis = new FileInputStream(tempFile);
                // The ServerFile's name is passed as the file name, together with both keys and
                // deleteAll.
                this.hierarchyService.handleHierarchyLineItemFutureDataAsInputStream(hierarchyKey, projectKey,
                    serverFile.getName(), fis, deleteAll);
            }
            catch (StressValidationException ve)
            {
                log.error(ve, ve);
                // Validation failures carry the service's message id, localized message and
                // validation errors.
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale),
                    ve.getValidationErrors(locale), getText("rest.bad.server.file.post.remediation.txt", locale),
                    null);
                throw new RestException(error);
            }
            catch (IOException ioe)
            {
                log.error(ioe, ioe);
                Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.corrupt.server.file.post.generic.problem.txt", locale), null,
                    getText("rest.bad.server.file.post.remediation.txt", locale), null);
                throw new RestException(error);
            }
            finally
            {
                // The stream is closed before the delete, and failures in either step are
                // swallowed so the original outcome stands.
                if (fis != null)
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e)
                    {
                    }
                if (tempFile != null)
                    try
                    {
                        // A false return from delete is ignored, and no error reaches the client.
                        tempFile.delete();
                    }
                    catch (Exception e)
                    {
                    }
            }
        }
        else
        {
            // Rejects an empty fileId or a file missing from staging, with fileId formatted into
            // the message.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, getText("rest.empty.server.file.post.fmt.txt", locale, fileId), null,
                getText("rest.bad.server.file.post.remediation.txt", locale), null);
            throw new RestException(error);
        }
    }
}
