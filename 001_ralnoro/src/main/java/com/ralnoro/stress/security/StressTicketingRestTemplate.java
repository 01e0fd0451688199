package com.ralnoro.stress.security;

import com.ralnoro.commons.rest.cas.TicketingRestTemplate;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.controller.BaseController;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Extends the TicketingRestTemplate.
 *
 * The service URI fragments are found by querying the service registry,
 * because the URIs of the REST services are not fixed.
 */
public class StressTicketingRestTemplate extends TicketingRestTemplate {

	/** The log. */
	private static final Log log = LogFactory.getLog(BaseController.class);

	/**
	 * Service subdirectory paths.
	 *
	 * @param registry the registry
	 * @param urlGenerator the url generator
	 * @return the service uri fragments
	 */
	private static List<String> getServiceUriFragments(final ServiceRegistryInterface registry,
			final UrlGeneratorInterface urlGenerator) {
		// These registry names double as fallback fragments when no URL can be resolved.
		final List<String> services = Arrays.asList("ModelExecutionLibrary", "RiskCommonScenarioRepository");
		return getUrlsForServices(services, registry, urlGenerator);
	}

	/**
	 * Gets the urls for services.
	 *
	 * @param services the services
	 * @param registry the registry
	 * @param urlGenerator the url generator
	 * @return the urls for services
	 */
	private static List<String> getUrlsForServices(final List<String> services,
			final ServiceRegistryInterface registry, final UrlGeneratorInterface urlGenerator) {
		final List<String> list = new ArrayList<String>();

		for (final String service : services) {
			final String url = getUrlForService(service, registry, urlGenerator);
			// An unresolved service falls back to its plain name so the fragment list keeps one
			// entry per service, in order.
			if (StringUtils.isEmpty(url)) {
				list.add(service);
			} else {
				log.info(service + "URL == " + url);
				try {
					final URI uri = new URI(url);
					// Only the path is kept, dropping scheme, host and port.
					list.add(uri.getPath());
				} catch (final URISyntaxException e) {
					list.add(service);
				}
			}
		}

		return list;
	}

	/**
	 * Gets the url for service.
	 *
	 * @param serviceName the service name
	 * @param registry the registry
	 * @param urlGenerator the url generator
	 * @return the url for service
	 */
	private static String getUrlForService(final String serviceName, final ServiceRegistryInterface registry,
			final UrlGeneratorInterface urlGenerator) {
		String svcUrl = null;
		if (registry != null) {
			final ServiceParameters parameters = new ServiceParameters(serviceName, ServiceType.REST);
			final RegisteredService service = registry.getService(parameters);
			if (service != null) {
				final String url = service.getUrl();
				final StringBuffer context = new StringBuffer();
				if (url != null && url.length() > 0) {
					final String[] params = url.split("/");
					for (int i = 4; i < params.length; ++i) {
						context.append(params[i]).append("/");
					}
				}
				try {
					// Any failure is logged and leaves the result null, which becomes the fallback
					// name upstream.
					svcUrl = urlGenerator.generateInternalUrl(service.getApplicationName(), context.toString(), "");
				} catch (final Exception e) {
					log.warn("Unable to construct URL for service named '" + serviceName + "'", e);
				}
			} else {
				log.warn("Unable to locate service named '" + serviceName + "' in the service registry");
			}
		} else {
			log.warn("Unable to retrieve the service registry");
		}
		return svcUrl;
	}

	/**
	 * Instantiates a new stress ticketing rest template.
	 *
	 * @param requestFactory the request factory
	 * @param registry the registry
	 * @param urlGenerator the url generator
	 */
	public StressTicketingRestTemplate(final ClientHttpRequestFactory requestFactory,
			final ServiceRegistryInterface registry, final UrlGeneratorInterface urlGenerator) {
		// The fragments are computed in a static call because the superclass needs them before
		// this constructor body runs.
		super(getServiceUriFragments(registry, urlGenerator));
		setRequestFactory(requestFactory);
		setErrorHandler(new ResponseErrorHandler() {

			private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();

			@Override
			public boolean hasError(final ClientHttpResponse response) throws IOException {
				// Error detection is delegated to Spring's default handler; only error handling is
				// replaced.
				return errorHandler.hasError(response);
			}

			@Override
			public void handleError(final ClientHttpResponse response) throws IOException {
				final ObjectMapper objectMapper = new ObjectMapper();
				// The error body must parse as the common Error type; otherwise the mapper's
				// IOException is thrown instead of a StressException.
				final com.ralnoro.commons.rest.util.Error error = objectMapper.readValue(response.getBody(),
						com.ralnoro.commons.rest.util.Error.class);
				throw new StressException(error.getMessage(), null, error.getRemediation(), null,
						new RestException(error));

			}

		});
	}

}
