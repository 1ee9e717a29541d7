package org.braledex.openam.integration.idm;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newActionRequest;
import static org.braledex.json.resource.Requests.newCreateRequest;
import static org.braledex.json.resource.Requests.newPatchRequest;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.json.resource.Requests.newUpdateRequest;
import static org.braledex.json.resource.ResourcePath.resourcePath;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConflictException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.exceptions.InvalidConfigurationException;
import org.braledex.services.context.RootContext;
import org.braledex.util.i18n.PreferredLocales;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that facilitates inter-module communication between IDM and AM.
 */
public class IdmIntegrationService {

    public static final String DEFAULT_IDENTITY_RESOURCE = "managed/user";
    public static final String DEFAULT_IDM_IDENTITY_ATTRIBUTE = "userName";
    public static final String DEFAULT_KBAINFO_ATTRIBUTE = "kbaInfo";
    public static final String IDM_LOGIN_COUNT_ATTRIBUTE = "loginCount";
    public static final String DEFAULT_IDM_MAIL_ATTRIBUTE = "mail";
    public static final String DEFAULT_PASSWORD_ATTRIBUTE = "password";
    public static final String DEFAULT_IDM_WELCOME_EMAIL_TEMPLATE = "welcome";
    public static final String DEFAULT_IDM_REGISTRATION_EMAIL_TEMPLATE = "registration";
    public static final String DEFAULT_IDM_PASSWORD_ATTRIBUTE = "password";
    public static final String ALL_FIELDS = "*";
    public static final String EXPAND_ALL_RELATIONSHIPS = "*_ref/*";
    public static final String SELECTED_IDP = "selectedIdp";
    public static final String PROPERTIES = "properties";
    public static final String LOCAL_AUTHENTICATION = "localAuthentication";
    public static final String IDPS = "aliasList";

    public static final String REF_RESOURCE_COLLECTION = "_refResourceCollection";

    /**
     * Comments are allowed and unknown properties are ignored, so extra fields in the IDM
     * configuration content do not make the conversion into KbaConfig or TermsAndConditionsConfig
     * fail.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final Logger logger = LoggerFactory.getLogger(IdmIntegrationService.class);

    private final IdmIntegrationConfig config;
    private final RequestHandlerProvider requestHandlerProvider;

    /**
     * Creates an instance of the IDM integration service.
     * @param config the IDM integration configuration
     * @param requestHandlerProvider a provider that vends a {@link RequestHandler} to call IDM with as configured
     */
    @Inject
    public IdmIntegrationService(IdmIntegrationConfig config, RequestHandlerProvider requestHandlerProvider) {
        this.config = config;
        this.requestHandlerProvider = requestHandlerProvider;
    }

    /**
     * Retrieves the schema of the supplied internal resource.
     * @param realm the realm
     * @param preferredLocales the locales to use when retrieving the schema
     * @param identityResource which resource to retrieve the schema for
     * @throws ResourceException if the resource isn't found
     * @return the JsonValue representation of the schema
     */
    public JsonValue getSchema(Realm realm, PreferredLocales preferredLocales, String identityResource)
            throws ResourceException {
        try {
            return withRequestHandler(realm, requestHandler -> {
                ReadRequest request = newReadRequest(appendIdentityResource(
                        resourcePath(config.global().idmDeploymentPath()).child("schema"), identityResource))
                        .setPreferredLocales(preferredLocales);
                return requestHandler.handleRead(new RootContext(), request);
            }).getOrThrow().getContent();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the read as not found, so callers
            // further up can still see the interrupt.
            logger.error("Schema read interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("Schema not found");
        }
    }

    /**
     * Retrieves details about the supplied object.
     * @param realm the realm
     * @param preferredLocales the locales to use when retrieving the object
     * @param identityResource which internal resource to query
     * @param objectId the identifier of the object to retrieve
     * @throws ResourceException if the object isn't found
     * @return the json value representation of the retrieved object
     */
    public JsonValue getObject(Realm realm, PreferredLocales preferredLocales, String identityResource, String objectId)
            throws ResourceException {
        try {
            return withRequestHandler(realm, requestHandler -> {
                ReadRequest request = newReadRequest(appendIdentityResource(
                        resourcePath(config.global().idmDeploymentPath()), identityResource)
                        .child(objectId))
                        .setPreferredLocales(preferredLocales);
                return requestHandler.handleRead(new RootContext(), request);
            }).getOrThrow().getContent();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the object is reported as missing rather than
            // the interrupt being rethrown.
            logger.error("Object read interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("Object does not exist");
        }
    }

    /**
     * Retrieves details about the supplied object.
     * @param realm the realm
     * @param preferredLocales the locales to use when retrieving the object
     * @param identityResource which internal resource to query
     * @param identityAttribute which attribute disambiguates the object
     * @param objectId the identifier of the object to retrieve
     * @throws ResourceException if the object isn't found
     * @return the json value representation of the retrieved object
     */
    public JsonValue getObject(Realm realm, PreferredLocales preferredLocales, String identityResource,
                               String identityAttribute, String objectId)
            throws ResourceException {
        // Requests every field, via ALL_FIELDS.
        return getObject(realm, preferredLocales, identityResource, identityAttribute, objectId, ALL_FIELDS);
    }

    /**
     * Retrieves details about the supplied object.
     * @param realm the realm
     * @param preferredLocales the locales to use when retrieving the object
     * @param identityResource which internal resource to query
     * @param identityAttribute which attribute disambiguates the object
     * @param objectId the identifier of the object to retrieve
     * @param fields the requested fields in the result
     * @throws ResourceException if the object isn't found
     * @return the json value representation of the retrieved object
     */
    public JsonValue getObject(Realm realm, PreferredLocales preferredLocales, String identityResource,
                               String identityAttribute, String objectId, String... fields)
            throws ResourceException {
        // Matches objects whose identityAttribute equals objectId exactly, for example userName
        // equal to "bjensen".
        QueryFilter<JsonPointer> filter = QueryFilter.equalTo(ptr(identityAttribute), objectId);
        return getObject(realm, preferredLocales, identityResource, filter, fields);
    }

    /**
     * Retrieves details about the supplied object.
     * @param realm the realm
     * @param preferredLocales the locales to use when retrieving the object
     * @param identityResource which internal resource to query
     * @param filter the query filter to search the internal resource on
     * @param fields the requested fields in the result
     * @throws ResourceException if the object isn't found
     * @return the json value representation of the retrieved object
     */
    public JsonValue getObject(Realm realm, PreferredLocales preferredLocales, String identityResource,
                               QueryFilter<JsonPointer> filter, String... fields) throws ResourceException {
        // Collects every match so that duplicates can be detected. Exactly one match is returned,
        // more than one raises ConflictException, and zero matches, like an interrupt, falls
        // through to NotFoundException.
        try {
            JsonValue responses = json(array());
            withRequestHandler(realm, requestHandler -> {
                QueryRequest query =
                        newQueryRequest(appendIdentityResource(resourcePath(config.global().idmDeploymentPath()),
                                identityResource))
                                .setPreferredLocales(preferredLocales).setQueryFilter(filter).addField(fields);
                // Returning true keeps the query delivering results, so all matches reach the
                // responses array.
                return requestHandler.handleQuery(new RootContext(), query, resourceResponse -> {
                    responses.add(resourceResponse.getContent());
                    return true;
                });
            }).getOrThrow();


            // The two-match case is an error on purpose, because callers key objects by an
            // attribute that is expected to be unique.
            if (responses.size() == 1) {
                return responses.get(0);
            } else if (responses.size() > 1) {
                throw new ConflictException("Query filter returned more then one object.");
            }
        } catch (InterruptedException e) {
            // No throw here: control falls through to the NotFoundException below.
            logger.error("Object read interrupted", e);
            Thread.currentThread().interrupt();
        }

        logger.debug("Object does not exist");
        throw new NotFoundException("Object does not exist");
    }

    /**
     * Creates an object in the configured identity resource.
     * @param realm the realm
     * @param preferredLocales the locales to use when creating the object
     * @param identityResource which internal resource to create the object
     * @param newObject the new object to be created
     * @return the resource response from IDM
     * @throws ResourceException if the resource clashes etc
     */
    public JsonValue createObject(Realm realm, PreferredLocales preferredLocales, String identityResource,
                                  JsonValue newObject) throws ResourceException {
        try {
            CreateRequest createRequest =
                    newCreateRequest(appendIdentityResource(resourcePath(config.global().idmDeploymentPath()),
                            identityResource),
                            newObject).setPreferredLocales(preferredLocales);
            return withRequestHandler(realm, requestHandler -> requestHandler.handleCreate(new RootContext(),
                    createRequest)).getOrThrow().getContent();
        } catch (InterruptedException e) {
            logger.error("Object create interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("Creation of object not found");
        }
    }

    /**
     * Updates an object in the configured identity resource.
     * @param realm the realm
     * @param preferredLocales the locales to use when updating the object
     * @param identityResource which internal resource to update the object in
     * @param objectId the identifier of the object to update
     * @param itemsToPatch the object attributes to update
     * @param subject optional subject whose privileges to use when patching the object
     * @throws ResourceException if the resource doesn't exist or can't be updated
     */
    public void patchObject(Realm realm, PreferredLocales preferredLocales, String identityResource, String objectId,
                            Map<String, Object> itemsToPatch, String subject) throws ResourceException {
        // Operations are built before any handler is acquired, so a bad map fails before
        // contacting IDM.
        List<PatchOperation> operations = convertMapToPatchOperations(itemsToPatch);
        try {
            PatchRequest patchRequest =
                    newPatchRequest(appendIdentityResource(resourcePath(config.global().idmDeploymentPath()),
                            identityResource)
                            .child(objectId), operations.toArray(new PatchOperation[operations.size()]))
                            .setPreferredLocales(preferredLocales);
            // Only the patch passes a subject, so this request runs with that subject's privileges
            // when one is given.
            withRequestHandler(realm, requestHandler ->
                    requestHandler.handlePatch(new RootContext(), patchRequest), subject).getOrThrow();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns normally, so the patch may
            // not have been applied.
            logger.error("Object patch interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Retrieves the accepted terms between the client and server.
     * @param realm the realm
     * @param preferredLocales the locales to use when getting the terms
     * @param identityResource which internal resource to query
     * @param identityAttribute which attribute disambiguates the object
     * @param objectId identifier of the object to retrieve
     * @throws ResourceException if something went wrong
     * @return the accepted terms
     */
    public JsonValue getAcceptedTerms(Realm realm, PreferredLocales preferredLocales, String identityResource,
                                      String identityAttribute, String objectId) throws ResourceException {
        // First resolves the internal _id from the identity attribute, asking for just that field.
        // The profile path is keyed by _id, not by the attribute value.
        JsonValue object = getObject(realm, preferredLocales, identityResource, identityAttribute, objectId, "_id");

        try {
            ReadRequest request =
                    newReadRequest(appendIdentityResource(
                            resourcePath(config.global().idmDeploymentPath()).child("profile"), identityResource)
                            .child(object.get("_id").asString())
                            .child("termsAccepted"));
            return withRequestHandler(realm, requestHandler -> requestHandler.handleRead(new RootContext(), request))
                    .getOrThrow().getContent();
        } catch (InterruptedException e) {
            logger.error("Get accepted terms interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("Accepted terms not found");
        }
    }

    /**
     * Increments the login count of the object.
     * @param realm the realm
     * @param preferredLocales the locales to use when incrementing the login count
     * @param identityResource which internal resource to query
     * @param objectId identifier of the object to increment the count for
     * @throws ResourceException if something went wrong
     */
    public void incrementLoginCount(Realm realm, PreferredLocales preferredLocales, String identityResource,
                                    String objectId)
            throws ResourceException {
        try {
            // Uses the "increment" action on the loginCount sub-resource rather than a read
            // followed by a write.
            ActionRequest request =
                    newActionRequest(
                            appendIdentityResource(
                                    resourcePath(config.global().idmDeploymentPath()).child("profile"), identityResource)
                                    .child(objectId)
                                    .child(IDM_LOGIN_COUNT_ATTRIBUTE), "increment")
                            .setPreferredLocales(preferredLocales);
            // On interrupt the count may not have been incremented, and the caller is not told
            // beyond the restored interrupt flag.
            withRequestHandler(realm, requestHandler -> requestHandler.handleAction(new RootContext(), request))
                    .getOrThrow();
        } catch (InterruptedException e) {
            logger.error("Increment login count interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gets the login count of the user.
     * @param realm the realm
     * @param preferredLocales the locales to use when getting the login count
     * @param identityResource which internal resource to query
     * @param objectId identifier of the object to retrieve
     * @throws ResourceException if something went wrong
     * @return a json object containing the retrieved login count
     */
    public JsonValue retrieveLoginCount(Realm realm, PreferredLocales preferredLocales, String identityResource,
                                        String objectId)
            throws ResourceException {
        try {
            ReadRequest request =
                    newReadRequest(
                            appendIdentityResource(
                                    resourcePath(config.global().idmDeploymentPath()).child("profile"), identityResource)
                                    .child(objectId)
                                    .child(IDM_LOGIN_COUNT_ATTRIBUTE))
                            .setPreferredLocales(preferredLocales);
            return withRequestHandler(realm, requestHandler -> requestHandler.handleRead(new RootContext(), request))
                    .getOrThrow().getContent();
        } catch (InterruptedException e) {
            logger.error("Retrieve login count interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("Retrieve login not found");
        }
    }

    /**
     * Gets the creation date for the object.
     * @param realm the realm
     * @param preferredLocales the locales to use when getting the creation date
     * @param identityResource which internal resource to query
     * @param objectId identifier of the object to retrieve the creation date for
     * @throws ResourceException if something went wrong
     * @return a json object containing the retrieved creation date
     */
    public JsonValue retrieveCreateDate(Realm realm, PreferredLocales preferredLocales, String identityResource,
                                        String objectId)
            throws ResourceException {
        try {
            ReadRequest request =
                    newReadRequest(
                            appendIdentityResource(
                                    resourcePath(config.global().idmDeploymentPath()).child("profile"), identityResource)
                                    .child(objectId)
                                    .child("createDate"))
                            .setPreferredLocales(preferredLocales);
            return withRequestHandler(realm, requestHandler -> requestHandler.handleRead(new RootContext(), request))
                    .getOrThrow().getContent();
        } catch (InterruptedException e) {
            logger.error("Create date retrieval interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("Create date retrieval not found");
        }
    }

    /**
     * Updates the terms and conditions accepted for a particular object.
     * @param realm the realm
     * @param preferredLocales the locales to use when updating the terms and conditions
     * @param identityResource which internal resource to query
     * @param objectId the identifier of the object to update terms accepted for
     * @param terms the updated set of terms to store
     * @throws ResourceException if the object isn't found
     */
    public void updateTermsAccepted(Realm realm, PreferredLocales preferredLocales, String identityResource,
                                    String objectId, JsonValue terms) throws ResourceException {
        try {
            // Sends the terms wrapped under a termsAccepted field as a full update of that
            // sub-resource.
            UpdateRequest updateRequest =
                    newUpdateRequest(
                            appendIdentityResource(
                                    resourcePath(config.global().idmDeploymentPath()).child("profile"), identityResource)
                                    .child(objectId).child("termsAccepted"),
                            json(object(
                                    field("termsAccepted", terms))))
                            .setPreferredLocales(preferredLocales);
            withRequestHandler(realm, requestHandler -> requestHandler.handleUpdate(new RootContext(), updateRequest))
                    .getOrThrow();
        } catch (InterruptedException e) {
            // On interrupt the update may not have happened, and the method still returns
            // normally.
            logger.error("Terms accepted interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the consented mappings between the client and server.
     * @param realm the realm
     * @param preferredLocales the locales to use when getting the consent mappings
     * @param identityResource which internal resource to query
     * @throws ResourceException if something went wrong
     * @return the consent mappings
     */
    public JsonValue getConsentMappings(Realm realm, PreferredLocales preferredLocales, String identityResource)
            throws ResourceException {

        try {
            JsonValue responses = json(array());
            withRequestHandler(realm, requestHandler -> {
                // Only consent mappings whose source equals the identity resource path are
                // returned. No matches gives an empty array, not an exception.
                QueryRequest query = newQueryRequest(resourcePath(config.global()
                        .idmDeploymentPath()).child("consent"))
                        .setPreferredLocales(preferredLocales)
                        .setQueryFilter(QueryFilter.equalTo(ptr("source"),
                                pathFromIdentityResource(identityResource)));
                return requestHandler.handleQuery(new RootContext(), query, resourceResponse -> {
                    responses.add(resourceResponse.getContent());
                    return true;
                });
            }).getOrThrow();
            return responses;
        } catch (InterruptedException e) {
            logger.error("Consent mapping read interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("Consented mapping not found");
        }
    }

    /**
     * Returns the KBA configuration for this realm.
     * If KBA is not configured an exception is thrown
     * @param realm the realm
     * @param preferredLocales the locales to use getting the KBA configuration
     * @throws ResourceException if something went wrong
     * @return the KBA configuration
     */
    public KbaConfig getKbaConfig(Realm realm, PreferredLocales preferredLocales) throws ResourceException {
        try {
            return withRequestHandler(realm, requestHandler -> {
                ReadRequest request = newReadRequest(resourcePath(config.global().idmDeploymentPath()).child(
                        "selfservice").child("kba")).setPreferredLocales(preferredLocales);
                return requestHandler.handleRead(new RootContext(), request);
            }).then(response -> response.getContent())
            .then(content -> OBJECT_MAPPER.convertValue(content.asMap(), KbaConfig.class))
            .getOrThrow();
        } catch (InterruptedException e) {
            logger.error("KBA configuration retrieval interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("KBA configuration not found");
        }
    }

    /**
     * Returns the profile completeness percentage for the given user.
     * @param realm the realm
     * @param preferredLocales the locales to use when getting the profile completeness metric
     * @param identityResource which internal resource to query
     * @param objectId the id of the user
     * @param identityAttribute the id attribute
     * @throws ResourceException if something went wrong
     * @return the completeness as a percentage
     */
    public float getProfileCompleteness(Realm realm, PreferredLocales preferredLocales, String identityResource,
                                        String identityAttribute, String objectId) throws ResourceException {
        // Makes two round trips: an _id lookup, then a read of
        // profile/<identityResource>/<_id>/completeness.
        JsonValue object = getObject(realm, preferredLocales,
                identityResource, identityAttribute, objectId, "_id");
        try {
            ReadRequest request =
                    newReadRequest(
                            appendIdentityResource(
                                    resourcePath(config.global().idmDeploymentPath())
                                            .child("profile"), identityResource)
                                    .child(object.get("_id").asString())
                                    .child("completeness"))
                            .setPreferredLocales(preferredLocales);
            // A completeness of 0.75 is returned as 0.75f, with no scaling applied.
            return withRequestHandler(realm, requestHandler -> requestHandler.handleRead(new RootContext(), request))
                    .getOrThrow().getContent().get("completeness").asDouble().floatValue();
        } catch (InterruptedException e) {
            logger.error("Profile completeness percentage retrieval interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("Profile completeness percentage for object not found");
        }
    }

    /**
     * Sends a template for the newly created user asynchronously.
     * @param realm the realm
     * @param executorService the executor service to asynchronously send the email
     * @param preferredLocales the locales to use to fill out the template
     * @param templateName which email template to send to IDM
     * @param recipient which user the email is being sent to
     * @param object any parameters to include in the email
     */
    public void sendTemplate(ExecutorService executorService, Realm realm, PreferredLocales preferredLocales,
                             String templateName, String recipient, JsonValue object) {
        // Returns before the email is sent. A ResourceException is only logged on the executor
        // thread and never reaches the caller.
        executorService.execute(() -> {
            try {
                sendTemplate(realm, templateName, recipient, object, preferredLocales);
            } catch (ResourceException e) {
                logger.error("Failed to send template",  e);
            }
        });
    }

    /**
     * Sends the given email template to the given user.
     * @param realm the realm
     * @param templateName which email template to send to IDM
     * @param recipient which user the email is being sent to
     * @param object any parameters to include in the email
     * @param preferredLocales the locales to use to fill out the template
     */
    private void sendTemplate(Realm realm, String templateName, String recipient, JsonValue object,
                              PreferredLocales preferredLocales)
            throws ResourceException {
        try {
            // The template name, recipient and parameters travel together as the content of the
            // sendTemplate action.
            ActionRequest request = newActionRequest(resourcePath(config.global().idmDeploymentPath()).child("external")
                    .child("email"), "sendTemplate").setContent(json(object(field("templateName", templateName),
                    field("to", recipient),
                    field("object", object)))).setPreferredLocales(preferredLocales);
            withRequestHandler(realm, requestHandler -> requestHandler.handleAction(new RootContext(), request))
                    .getOrThrow();
        } catch (InterruptedException e) {
            // On interrupt the send is abandoned and only the restored flag records it.
            logger.error("Template sending interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gets the active terms for a given realm.
     * @param realm the realm to get terms for
     * @param preferredLocales the locales to use getting the Terms and Conditions configuration
     * @throws ResourceException in case an error occurs
     * @return the configuration for the terms and conditions
     */
    public TermsAndConditionsConfig getActiveTerms(Realm realm, PreferredLocales preferredLocales)
            throws ResourceException {
        try {
            return withRequestHandler(realm, requestHandler -> {
                ReadRequest request = newReadRequest(resourcePath(config.global().idmDeploymentPath()).child(
                        "selfservice").child("terms")).setPreferredLocales(preferredLocales);
                return requestHandler.handleRead(new RootContext(), request);
            }).then(response -> response.getContent())
            .then(content -> OBJECT_MAPPER.convertValue(content.asMap(), TermsAndConditionsConfig.class))
            .getOrThrow();
        } catch (InterruptedException e) {
            logger.error("T&C configuration retrieval interrupted", e);
            Thread.currentThread().interrupt();
            throw new NotFoundException("T&C configuration not found");
        }
    }

    /**
     * Take a JsonObject containing sensitive Identity Provider information and return
     * a new list containing only the data that is safe to present to the client.
     * @param data the original data that potentially contains sensitive information
     * @return a copy of the data which only contains non-sensitive client-safe information
     */
    public static JsonValue filterIdentityProviderData(JsonValue data) {
        // Allowlist of keys kept per provider. Every other key is dropped, and the order of the
        // providers is preserved.
        List<String> clientSafeIdPData = ImmutableList.of("provider", "uiConfig");

        return json(data.stream().map(provider -> {
            // Builds a new map per provider, so the input data is never modified.
            JsonValue filtered = JsonValue.json(object());
            for (String key : provider.keys()) {
                if (clientSafeIdPData.contains(key)) {
                    filtered.put(key, provider.get(key));
                }
            }
            return filtered.getObject();
        }).collect(Collectors.toList()));
    }

    /**
     * Gets the validation requirements for a provided set of fields.
     * @param realm the realm
     * @param preferredLocales the locales to use when getting the policy configuration
     * @param identityResource which internal resource to query
     * @return the policy configuration
     * @throws ResourceException in case getting the policy requirements fails
     */
    public JsonValue getValidationRequirements(Realm realm, PreferredLocales preferredLocales,
                                               String identityResource) throws ResourceException {

        try {
            JsonValue result = withRequestHandler(realm, requestHandler -> {
                ReadRequest request = newReadRequest(appendIdentityResource(resourcePath(config.global()
                        .idmDeploymentPath()).child("policy"), identityResource))
                        .setPreferredLocales(preferredLocales);
                return requestHandler.handleRead(new RootContext(), request);
            }).getOrThrow().getContent();
            // Strips policyFunction from every policy of every property before returning. Only the
            // remaining policy fields go back to the caller.
            result.get(PROPERTIES).forEach(entry ->
                    entry.get("policies").forEach(policy -> policy.remove("policyFunction")));
            return result;
        } catch (InterruptedException e) {
            logger.error("Policy fetch interrupted", e);
            Thread.currentThread().interrupt();
            // Unlike the read methods, an interrupt here is reported as a bad request.
            throw new BadRequestException("Unable to fetch input validation policies");
        }
    }

    /**
     * Validates a given set of inputFields.
     * @param realm the realm
     * @param preferredLocales the locales to use when getting the policy configuration
     * @param identityResource which internal resource to query
     * @param inputFields the fields to validate
     * @return which fields failed validation and their reasons
     * @throws ResourceException in case validation fails
     */
    public JsonValue validateInput(Realm realm, PreferredLocales preferredLocales,
                                   String identityResource, JsonValue inputFields)
            throws ResourceException {

        try {
            // Returns IDM's validation result as JSON content, listing the fields that failed and
            // the reasons.
            return withRequestHandler(realm, requestHandler -> {
                ActionRequest request = newActionRequest(appendIdentityResource(resourcePath(config.global()
                        .idmDeploymentPath()).child("policy"), identityResource), "validateObject")
                        .setContent(inputFields).setPreferredLocales(preferredLocales);
                return requestHandler.handleAction(new RootContext(), request);
            }).getOrThrow().getJsonContent();
        } catch (InterruptedException e) {
            logger.error("Policy validation interrupted", e);
            Thread.currentThread().interrupt();
            throw new BadRequestException("Unable to validate input");
        }
    }

    /**
     * Validates a given set of inputFields.
     * @param realm the realm
     * @param preferredLocales the locales to use when getting the policy configuration
     * @param identityResource which internal resource to query
     * @param inputFields the fields to validate
     * @param properties the properties to validate
     * @return which fields failed validation and their reasons
     * @throws ResourceException in case validation fails
     */
    public JsonValue validateInput(Realm realm, PreferredLocales preferredLocales,
                                   String identityResource, JsonValue inputFields, Set<String> properties)
            throws ResourceException {

        try {
            JsonValue propertyMap = json(object());
            // Each named property is paired with its own value from inputFields. The full input is
            // still sent as "object", so the policy check can see the other fields.
            properties.forEach(property -> propertyMap.put(property, inputFields.get(property)));
            return withRequestHandler(realm, requestHandler -> {
                ActionRequest request = newActionRequest(appendIdentityResource(resourcePath(config.global()
                        .idmDeploymentPath()).child("policy"), identityResource), "validateProperty")
                        .setContent(json(object(
                                field("object", inputFields),
                                field(PROPERTIES, propertyMap)
                        )))
                        .setPreferredLocales(preferredLocales);
                return requestHandler.handleAction(new RootContext(), request);
            }).getOrThrow().getJsonContent();
        } catch (InterruptedException e) {
            logger.error("Policy validation interrupted", e);
            Thread.currentThread().interrupt();
            throw new BadRequestException("Unable to validate input");
        }
    }

    /**
     * Strips the properties portion of the policy requirement response to give
     * attribute names that can be directly used to patch an object.
     *
     * @param ptr the original json pointer to pivot
     * @return the pivoted name
     */
    public static String normalizeAttributeName(JsonPointer ptr) {
        // Drops every "properties" component, including one that is a real attribute name. For
        // example /properties/address/properties/city becomes address/city, and /properties/mail
        // becomes mail.
        ResourcePath path = new ResourcePath();
        for (String component : ptr.toArray()) {
            if (!component.equals(PROPERTIES)) {
                path = path.child(component);
            }
        }
        return path.toString();
    }

    /**
     * Maps attributes stored in the context to an object representation.
     *
     * This includes all shared, transient and secure state.
     *
     * @param context the context to map
     * @return an object representation of the context
     */
    public static JsonValue mapContextToObject(TreeContext context) {
        return mapContextToObject(context.sharedState.get("objectAttributes"),
                context.transientState.get("objectAttributes"),
                Optional.ofNullable(context.getSecureState("objectAttributes")).orElseGet(() -> json(object())));
    }

    /**
     * Maps attributes stored in the states to an object representation.
     *
     * @param sharedStateAttributes the shared state attributes
     * @param transientStateAttributes the transient state attributes
     * @return an object representation of the context
     */
    public static JsonValue mapContextToObject(JsonValue sharedStateAttributes,
                                               JsonValue transientStateAttributes) {
        return mapContextToObject(sharedStateAttributes, transientStateAttributes, json(object()));
    }

    /**
     * Maps attributes stored in the states to an object representation.
     *
     * @param sharedStateAttributes the shared state attributes
     * @param transientStateAttributes the transient state attributes
     * @param secureStateAttributes the secure state attributes
     * @return an object representation of the context
     */
    public static JsonValue mapContextToObject(JsonValue sharedStateAttributes,
                                               JsonValue transientStateAttributes,
                                               JsonValue secureStateAttributes) {
        // Copies shared, then secure, then transient attributes, with later puts overwriting
        // earlier ones. Transient therefore wins over secure, and secure over shared. For example
        // shared {mail: a, name: x}, secure {mail: b} and transient {mail: c} give {mail: c, name:
        // x}. Only top-level keys are merged, so a nested map from a later state replaces the
        // earlier one whole.
        JsonValue newObject = json(object());
        // Shared state first, as the lowest priority.
        sharedStateAttributes.keys().forEach(key -> newObject.put(key, sharedStateAttributes.get(key)));
        secureStateAttributes.keys().forEach(key -> newObject.put(key, secureStateAttributes.get(key)));
        transientStateAttributes.keys().forEach(key -> newObject.put(key, transientStateAttributes.get(key)));
        return newObject;
    }

    /**
     * Looks up an object attribute in the transient, shared and secure state, in that order.
     *
     * @param context the tree context
     * @param attribute the attribute, given as a json pointer path
     * @return the attribute value, if found
     */
    public Optional<JsonValue> getAttributeFromContext(TreeContext context, String attribute) {
        // The lookup order here is transient, shared, then secure, which differs from the merge
        // order in mapContextToObject, where secure overrides shared.
        if (attribute == null) {
            return Optional.empty();
        }
        // A state is used only if every component of the pointer is present in it. A partial path
        // in transient state falls through to shared state instead of yielding nothing.
        if (context.transientState.get("objectAttributes").isNotNull()
                && isDefined(context.transientState.get("objectAttributes"), attribute)) {
            return Optional.ofNullable(context.transientState.get("objectAttributes")
                    .get(JsonPointer.ptr(attribute)));
        }

        if (context.sharedState.get("objectAttributes").isNotNull()
                && isDefined(context.sharedState.get("objectAttributes"), attribute)) {
            return Optional.ofNullable(context.sharedState.get("objectAttributes")
                    .get(JsonPointer.ptr(attribute)));
        }

        // Secure state is not checked with isDefined. Once it exists, its lookup result is
        // returned directly, and Optional.ofNullable turns a null result into an empty Optional.
        if (context.getSecureState("objectAttributes") != null) {
            return Optional.ofNullable(context.getSecureState("objectAttributes")
                    .get(JsonPointer.ptr(attribute)));
        }

        return Optional.empty();
    }

    /**
     * Checks whether every component of the attribute's json pointer path is defined in the given json.
     */
    private boolean isDefined(JsonValue json, String attribute) {
        // Walks the pointer one component at a time. It returns false at the first missing
        // component, so "address/city" needs both "address" and "address.city" to be present. A
        // key that is present with a null value still counts as defined.
        JsonValue document = json.copy();
        for (String component : JsonPointer.ptr(attribute)) {
            if (!document.isDefined(component)) {
                return false;
            }
            document = document.get(component);
        }
        return true;
    }

    public JsonValue getSharedAttributesFromContext(TreeContext context) {
        // Returns a copy, so changes the caller makes do not alter the shared state. When no
        // attributes are stored yet, it returns a fresh empty object.
        return context.sharedState.isDefined("objectAttributes")
                ? context.sharedState.get("objectAttributes").copy()
                : json(object());
    }

    public JsonValue storeAttributeInState(JsonValue state, String attribute, Object value) {
        // The attribute is treated as a pointer below objectAttributes, so "address/city" nests
        // under address. putPermissive creates any intermediate objects that are missing.
        return state.putPermissive(JsonPointer.ptr("objectAttributes")
                .concat(JsonPointer.ptr(attribute)), value);
    }

    /**
     * Appends the value to the list attribute held in the state.
     */
    public JsonValue storeListAttributeInState(JsonValue state, String attribute, Object value) {
        // The trailing "-" pointer token addresses the position after the last element, so each
        // call appends one value. For example attribute "roles" writes to
        // objectAttributes/roles/-, and putPermissive creates any missing parents.
        return state.putPermissive(JsonPointer.ptr("objectAttributes")
                .concat(JsonPointer.ptr(attribute)).concat(JsonPointer.ptr("-")), value);
    }

    public void removeAttributeFromState(JsonValue state, String attribute) {
        // Unlike the store methods, the attribute is used here as a single key of
        // objectAttributes, not as a pointer path.
        state.get("objectAttributes").remove(attribute);
    }

    /**
     * Retrieves identity provider information relating to the provided identity.
     * @param realm the realm being logged into
     * @param locales the preferred locale of the user
     * @param identityResource the managed object the user identity is stored in
     * @param identityAttribute the attribute name of the identity
     * @param identity the identity of the object to retrieve
     * @param passwordAttribute password attribute of the identity
     * @return the list of identity provider IDs linked to the identity, along with any
     *         local authentication capability given the presence of a password value
     * @throws ResourceException if the identity could not be found
     */
    public List<String> getObjectIdentityProviders(Realm realm, PreferredLocales locales, String identityResource,
                                                   String identityAttribute, String identity, String passwordAttribute)
            throws ResourceException {
        // Local authentication is reported only when the identity matches and also has the
        // password attribute present. It is added before any provider aliases, so it is always
        // first in the list.
        List<String> providers = new ArrayList<>();
        // Both conditions must hold: the identity matches and the password attribute is present on
        // the object.
        QueryFilter filter = QueryFilter.and(
                QueryFilter.equalTo(identityAttribute, identity), QueryFilter.present(passwordAttribute));
        JsonValue object;

        try {
            object = getObject(realm, locales, identityResource, filter, IDPS);
            providers.add(LOCAL_AUTHENTICATION);
        } catch (NotFoundException e) {
            object = getObject(realm, locales, identityResource, identityAttribute, identity, IDPS);
        }
        // A missing alias list defaults to empty. Each alias keeps only the text before its first
        // hyphen, so "google-12345" becomes "google", while an alias with no hyphen is kept whole.
        providers.addAll(object.get(IDPS).defaultTo(Collections.emptyList()).asList(String.class).stream()
                .map(alias -> alias.split("-")[0]) // explode the alias value name
                .collect(Collectors.toList()));

        return providers;
    }

    private <T> T withRequestHandler(Realm realm, Function<RequestHandler, T> requestFunction) {
        return withRequestHandler(realm, requestFunction, null);
    }

    /**
     * A null subject means no subject is passed to the provider. When the provider yields no
     * handler, InvalidConfigurationException is thrown before any request is built or sent.
     */
    private <T> T withRequestHandler(Realm realm, Function<RequestHandler, T> requestFunction, String subject) {
        return requestHandlerProvider.get(realm, subject)
                .map(requestFunction)
                .orElseThrow(() -> new InvalidConfigurationException("Unable to acquire a requestHandler"));
    }

    /**
     * Converts a map which potentially contains nested structures to a set of patch operations
     * which can be applied to a JSON resource.
     *
     * @param itemsToPatch A map containing the values to patch
     * @return a list of patch operations that will store the requested items within a JSON resource
     */
    private List<PatchOperation> convertMapToPatchOperations(Map<String, Object> itemsToPatch) {
        // Each top-level entry keeps its pointer from the map root, so a nested value carries its
        // full path (for example /address/zip) rather than just its own key.
        return json(itemsToPatch).stream()
                .map(this::getPatchOperations)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Walks the value tree depth first and turns each leaf into one operation addressed by that
     * leaf's own JSON pointer, so nested maps never become whole-object replacements. For example
     * {"address": {"city": "", "zip": "123"}} gives remove /address/city and replace /address/zip
     * with "123". Lists are leaves too, so a list is replaced as a whole.
     */
    private List<PatchOperation> getPatchOperations(JsonValue objectAttributes) {
        List<PatchOperation> patchList = new ArrayList<>();
        if (objectAttributes.isMap()) {
            for (String key : objectAttributes.keys()) {
                patchList.addAll(getPatchOperations(objectAttributes.get(key)));
            }
        } else {
            // A null leaf, or one whose string form is empty, becomes a remove. Only the empty
            // string qualifies: an empty list prints as "[]" and is therefore replaced, not
            // removed.
            if (objectAttributes.getObject() == null || objectAttributes.getObject().toString().isEmpty()) {
                patchList.add(PatchOperation.remove(objectAttributes.getPointer().getValue()));
            } else {
                patchList.add(PatchOperation.replace(objectAttributes.getPointer()
                                .getValue(), objectAttributes.getObject()));
            }
        }
        return patchList;
    }

    /**
     * Splits on "/" so that "managed/user" becomes the path managed/user. That path is the value
     * the consent query matches against "source".
     */
    private ResourcePath pathFromIdentityResource(String identityResource) {
        String[] parts = identityResource.split("/");
        ResourcePath path = new ResourcePath(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            path = path.child(parts[i]);
        }
        return path;
    }

    /**
     * Each segment of the identity resource becomes its own child. For example, deployment path
     * openidm with "managed/user" and child "schema" gives openidm/schema/managed/user.
     */
    private ResourcePath appendIdentityResource(ResourcePath path, String identityResource) {
        for (String part : identityResource.split("/")) {
            path = path.child(part);
        }
        return path;
    }
}
