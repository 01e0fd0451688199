/*
 * Reads and writes scenarios kept in a remote scenario repository over REST, finding the
 * repository's base URL in the service registry on every call. Each method builds a URL from that
 * base and sends a request through the inherited getTemplate() client, with the media-type headers
 * the repository expects. It reads the body as a String and parses it with a Jackson ObjectMapper
 * into Scenario or ScenarioDetails objects, usually unwrapping a ResourceCollection. Excel uploads
 * are posted as multipart form data, with an optional history date added to the query string.
 * Failures during the request and parsing steps reach the caller as StressException.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.commons.rest.spring.Constants;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

/**
 * ScenarioMaster service
 */
public class ScenarioMasterService extends BaseService implements IScenarioMasterService {

    /**
     * The name used to lookup the service in the SAS Service Registry.
     */
    public static final String REPOSITORY_SERVICE_NAME = "RiskCommonScenarioRepository";
    private static final Log log = LogFactory.getLog(ScenarioMasterService.class);

    @Autowired
    private ServiceRegistryInterface registry;
    
    /**
     * Asks the registry for the REST service registered as REPOSITORY_SERVICE_NAME on each call,
     * so no URL is cached between calls. Callers append relative paths such as "scenarios" with no
     * separator, so the registered URL is expected to end in a slash.
     */
    private String getRepoBase() {
        ServiceParameters parameters = new ServiceParameters(REPOSITORY_SERVICE_NAME, ServiceType.REST);
        RegisteredService service = registry.getService(parameters);
        String url = service.getUrl();

        return url;
    }

    /**
     * Propagation SUPPORTS joins a caller's transaction when one is active and otherwise runs
     * without one; the getters below repeat the same read-only setting.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Scenario> getScenarios() {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ResponseEntity<String> resp = getTemplate().getForEntity(getRepoBase() + "scenarios", String.class);
            // The body is read as a String and parsed separately so that the anonymous
            // TypeReference can keep the generic ResourceCollection<Scenario> type, which a plain
            // class literal would lose to erasure.
            ResourceCollection<Scenario> scenarios = objectMapper.readValue(resp.getBody(), new TypeReference<ResourceCollection<Scenario>>() {
            });

            return scenarios.getItems();

        } catch (Exception x) {
            // A StressException raised inside the block is rethrown unchanged rather than wrapped
            // twice; anything else, including HTTP client and JSON parse errors, is wrapped. Every
            // method below ends with the same pattern, and since none of them declares it,
            // StressException is unchecked.
            throw (x instanceof StressException) ? (StressException) x : new StressException(x);
        }
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<ScenarioDetails> queryScenarioData(String filter) {
        // The filter is appended verbatim after '?', so it must already be an encoded query
        // string; for example filter "name=Base" gives <base>scenarios?name=Base, and an empty
        // filter leaves a bare trailing '?'.
        String url = this.getRepoBase() + "scenarios?" + filter;

        HttpHeaders headers = new HttpHeaders();
        // Accept asks for a collection document, while the custom Accept-Item header names the
        // full scenario representation wanted for each item, matching the ScenarioDetails type
        // parsed below.
        headers.setAccept(Arrays.asList(Constants.COLLECTION_JSON));
        headers.add("Accept-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8");

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
            // exchange is used rather than getForEntity because it sends the custom headers built
            // above.
            ResponseEntity<String> resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class);

            ResourceCollection<ScenarioDetails> resource = objectMapper.readValue(resp.getBody(), new TypeReference<ResourceCollection<ScenarioDetails>>() {
            });

            List<ScenarioDetails> scenarios = resource.getItems();

            return scenarios;

        } catch (Exception x) {
            throw (x instanceof StressException) ? (StressException) x : new StressException(x);
        }
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Scenario getScenarioByKey(int scenarioKey) {
        // The {scenarioId} variable is filled from scenarioKey by the client's URI template
        // expansion, not by string concatenation.
        String endpoint = getRepoBase() + "scenarios/{scenarioId}";
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // No Accept header is set, so the repository returns its default representation, which
            // is parsed as a Scenario; getScenarioData calls the same URL but asks for
            // ScenarioDetails.MEDIA_TYPE.
            ResponseEntity<String> resp = getTemplate().getForEntity(endpoint, String.class, scenarioKey);
            Scenario scenario = objectMapper.readValue(resp.getBody(), new TypeReference<Scenario>() {
            });
            return scenario;
        } catch (Exception x) {
            throw (x instanceof StressException) ? (StressException) x : new StressException(x);
        }
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public ScenarioDetails getScenarioData(int scenarioKey) {
        String url = this.getRepoBase() + "scenarios/{scenarioId}";

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(ScenarioDetails.MEDIA_TYPE));

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
            ResponseEntity<String> resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class, scenarioKey);
            ScenarioDetails scenDtls = objectMapper.readValue(resp.getBody(), new TypeReference<ScenarioDetails>() {
            });
            return scenDtls;
        } catch (Exception x) {
            throw (x instanceof StressException) ? (StressException) x : new StressException(x);
        }
    }

    @Override
    @Transactional
    public List<Scenario> addScenarios(List<ScenarioDetails> scenarios) {
        String endpoint = getRepoBase() + "scenarios?update=true";
        ObjectMapper objectMapper = new ObjectMapper();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is the JSON-serialized list, and Content-Item names the per-item scenario type.
        // Accept-Item asks for summary items in return, which is why the response is parsed into
        // Scenario rather than ScenarioDetails.
        headers.add("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8");
        headers.setAccept(Arrays.asList(Constants.COLLECTION_JSON));
        headers.add("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

        HttpEntity<List<ScenarioDetails>> addRequest = new HttpEntity<List<ScenarioDetails>>(scenarios, headers);

        try {
            ResponseEntity<String> addResponse = getTemplate().postForEntity(endpoint, addRequest, String.class);
            ResourceCollection<Scenario> addBody = objectMapper.readValue(addResponse.getBody(), new TypeReference<ResourceCollection<Scenario>>() {
            });
            return addBody.getItems();
        } catch (Exception x) {
            throw (x instanceof StressException) ? (StressException) x : new StressException(x);
        }
    }

    /**
     * Lists the scenarios contained in an Excel file by posting it to the scenario repository.
     *
     * @param file the uploaded Excel file
     * @param historyDate optional, passed on as ?historyDate=YYYY-MM-DD
     * @return a list of lists of incoming scenario data
     */
    @Override
	public List<List<ScenarioDetails>> listExcelScenarios(MultipartFile file, Date historyDate) throws IOException {
    	LinkedMultiValueMap<String,Object> map = new LinkedMultiValueMap<String,Object>();

    	// Overriding getFilename gives the multipart part a filename for its Content-Disposition.
    	// The whole upload is read into memory first, and an IOException from getBytes escapes
    	// before the try block, unwrapped.
    	ByteArrayResource contents = new ByteArrayResource(file.getBytes()) {
    		public String getFilename() {
    			return file.getOriginalFilename();
    		}
    	};
        map.add("file", contents);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        HttpEntity<LinkedMultiValueMap<String,Object>> listRequest = new HttpEntity<LinkedMultiValueMap<String, Object>>(map, headers);
        
        String endpoint = getRepoBase() + "scenarios";
        // The date goes through Joda's LocalDate in the JVM default time zone and is printed as
        // year-month-day. It opens the query string with '?' because no other parameter is present
        // on this endpoint.
        if(historyDate != null){
            LocalDate local = new LocalDate(historyDate);
            endpoint+="?historyDate="+ISODateTimeFormat.yearMonthDay().print(local);
        }
        
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            ResponseEntity<String> listResponse = getTemplate().postForEntity(
            		endpoint, 
                listRequest, 
                String.class);
            // Each item of the returned collection is itself a list of scenario details, hence the
            // nested TypeReference.
            ResourceCollection<List<ScenarioDetails>> listBody = 
                		objectMapper.readValue(listResponse.getBody(), 
                				new TypeReference<ResourceCollection<List<ScenarioDetails>>>(){});
            return listBody.getItems();
        } catch (Exception x) {
            throw (x instanceof StressException) ? (StressException) x : new StressException(x);
        }
	}

    /**
     * Imports the scenarios contained in an Excel file into the scenario repository.
     *
     * @param file the uploaded Excel file
     * @param historyDate optional, passed on as historyDate=YYYY-MM-DD
     * @return the imported scenarios
     */
    @Override
	public List<Scenario> importExcelScenarios(MultipartFile file, Date historyDate) throws IOException {

    	LinkedMultiValueMap<String,Object> map = new LinkedMultiValueMap<String,Object>();

        ByteArrayResource contents = new ByteArrayResource(file.getBytes()) {
    		public String getFilename() {
    			return file.getOriginalFilename();
    		}
    	};
        map.add("file", contents);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        HttpEntity<LinkedMultiValueMap<String, Object>> addRequest = new HttpEntity<LinkedMultiValueMap<String, Object>>(map, headers);

        String endpoint = getRepoBase() + "scenarios?update=true";
        // Here the date is joined with '&' because update=true has already opened the query
        // string.
        if(historyDate != null){
            LocalDate local = new LocalDate(historyDate);
            endpoint+="&historyDate="+ISODateTimeFormat.yearMonthDay().print(local);
        }
        
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            ResponseEntity<String> addResponse = getTemplate().postForEntity(
            		endpoint, 
                addRequest, 
                String.class);
            ResourceCollection<Scenario> addBody = 
                		objectMapper.readValue(addResponse.getBody(), 
                				new TypeReference<ResourceCollection<Scenario>>() {});
            return addBody.getItems();
        } catch (Exception x) {
            throw (x instanceof StressException) ? (StressException) x : new StressException(x);
        }
    }

    /**
     * Remove a scenario in the repository
     *
     * @param scen the scenario to remove
     */
    @Override
    @Transactional
    public void removeScenario(Scenario scen) {
        String endpoint = getRepoBase() + "scenarios/{scenarioId}";
        try {
            // scen.getScenarioId() is evaluated inside the try, so a null scenario surfaces as a
            // StressException wrapping the NullPointerException.
            getTemplate().delete(endpoint, scen.getScenarioId());
        } catch (Exception x) {
            throw (x instanceof StressException) ? (StressException) x : new StressException(x);
        }
    }

}
