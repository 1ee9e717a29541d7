/*
 * Checks IdmIntegrationService against a fresh InMemoryIdm reloaded from the seed file before each
 * test, so patches, increments and created users never carry over between tests. The provider
 * lambda records in subjects every subject it is asked for and always returns the in-memory IDM,
 * which lets a test prove that a subject reached the handler lookup. Expected values come from the
 * seed data, such as bjensen's login count, jdoe's mail and the active terms version. One test
 * builds its own service whose provider finds no IDM, to check how a realm without IDM fails.
 */
package org.braledex.openam.integration.idm;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import idm.InMemoryIdm;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConflictException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.exceptions.InvalidConfigurationException;
import org.braledex.services.context.RootContext;
import org.braledex.util.i18n.PreferredLocales;
import org.braledex.util.query.QueryFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IdmIntegrationServiceTest {

    private static final String USERS = "managed/user";

    private final Realm realm = new Realm();
    private final PreferredLocales locales = new PreferredLocales();
    private final List<String> subjects = new ArrayList<>();
    private InMemoryIdm idm;
    private IdmIntegrationService service;

    @BeforeEach
    void setUp() throws Exception {
        idm = new InMemoryIdm(Path.of("stubs/idm/idm-data.json"));
        service = new IdmIntegrationService(() -> () -> "openidm", (realm, subject) -> {
            subjects.add(subject);
            return Optional.of(idm);
        });
    }

    @Test
    void readsSchema() throws Exception {
        assertTrue(service.getSchema(realm, locales, USERS).get("properties").isDefined("userName"));
    }

    @Test
    void looksObjectsUp() throws Exception {
        // In the seed data each id equals the userName, so bjensen is found by id and jdoe's
        // lookup by userName returns _id jdoe.
        assertEquals("bjensen", service.getObject(realm, locales, USERS, "bjensen").get("userName").asString());
        assertEquals("jdoe", service.getObject(realm, locales, USERS, "userName", "jdoe").get("_id").asString());
        assertEquals("jdoe@example.com",
                service.getObject(realm, locales, USERS, "userName", "jdoe", "mail").get("mail").asString());
        assertEquals("jdoe", service.getObject(realm, locales, USERS,
                QueryFilter.equalTo(ptr("mail"), "jdoe@example.com")).get("_id").asString());
    }

    @Test
    void getObjectNeedsExactlyOneMatch() {
        // Zero matches gives NotFoundException, whether the lookup is by attribute or by id.
        // Presence of userName matches both bjensen and jdoe, and more than one match gives
        // ConflictException.
        assertThrows(NotFoundException.class, () -> service.getObject(realm, locales, USERS, "userName", "nobody"));
        assertThrows(NotFoundException.class, () -> service.getObject(realm, locales, USERS, "nobody"));
        assertThrows(ConflictException.class,
                () -> service.getObject(realm, locales, USERS, QueryFilter.present(ptr("userName"))));
    }

    @Test
    void createsObject() throws Exception {
        // No _id is given, so the IDM assigns one, and the lookup by userName must return that
        // same id.
        JsonValue created = service.createObject(realm, locales, USERS, json(object(field("userName", "alice"))));
        assertEquals(created.get("_id").asString(),
                service.getObject(realm, locales, USERS, "userName", "alice").get("_id").asString());
    }

    @Test
    void patchesLeavesAndRemovesEmptyValues() throws Exception {
        // The first patch sets preferences/updates, so the second can show that patching
        // preferences/marketing merges into the map instead of replacing it.
        service.patchObject(realm, locales, USERS, "bjensen", Map.of("preferences", Map.of("updates", true)), null);
        // A HashMap is needed because Map.of rejects null values. The null for sn, like the empty
        // givenName, must remove the attribute.
        Map<String, Object> items = new HashMap<>(Map.of("preferences", Map.of("marketing", false), "givenName", ""));
        items.put("sn", null);
        service.patchObject(realm, locales, USERS, "bjensen", items, "admin");
        JsonValue user = service.getObject(realm, locales, USERS, "bjensen");
        assertEquals(Map.of("updates", true, "marketing", false), user.get("preferences").getObject());
        assertFalse(user.isDefined("givenName") || user.isDefined("sn"));
        // The admin subject given to patchObject must have reached the handler provider.
        assertTrue(subjects.contains("admin"));
    }

    @Test
    void recordsAcceptedTerms() throws Exception {
        TermsAndConditionsConfig terms = service.getActiveTerms(realm, locales);
        assertEquals("2.0", terms.getActive());
        assertEquals("Be nice.", terms.getVersions().get(0).getTermsTranslations().get("en"));
        // Terms are written by id and read back by userName; both are jdoe, and the accepted
        // record comes back under termsAccepted.
        service.updateTermsAccepted(realm, locales, USERS, "jdoe", json(object(field("termsVersion", "2.0"))));
        assertEquals("2.0", service.getAcceptedTerms(realm, locales, USERS, "userName", "jdoe")
                .get("termsAccepted").get("termsVersion").asString());
    }

    @Test
    void countsLogins() throws Exception {
        // assertEquals compares boxed objects, so this passes only for an Integer. Jackson reads
        // the seeded 7 as an Integer, and the in-memory IDM's increment stores an int, so 8 also
        // compares equal.
        assertEquals(7, service.retrieveLoginCount(realm, locales, USERS, "bjensen").get("loginCount").getObject());
        service.incrementLoginCount(realm, locales, USERS, "bjensen");
        assertEquals(8, service.retrieveLoginCount(realm, locales, USERS, "bjensen").get("loginCount").getObject());
    }

    @Test
    void readsCreateDate() throws Exception {
        assertEquals("2026-02-20T14:00:00Z",
                service.retrieveCreateDate(realm, locales, USERS, "jdoe").get("createDate").asString());
    }

    @Test
    void readsConsentMappingsOfResource() throws Exception {
        JsonValue mappings = service.getConsentMappings(realm, locales, USERS);
        assertEquals(1, mappings.size());
        assertEquals("managedUser_systemCrm", mappings.get(0).get("name").asString());
    }

    @Test
    void readsKbaConfig() throws Exception {
        KbaConfig kba = service.getKbaConfig(realm, locales);
        assertEquals(2, kba.getMinimumAnswersToDefine());
        assertEquals(1, kba.getMinimumAnswersToVerify());
        assertEquals("Who was your first employer?", kba.getQuestions().get("2").get("en"));
    }

    @Test
    void readsProfileCompleteness() throws Exception {
        // The in-memory IDM gives 100 times the filled schema properties over all of them, so 62.5
        // is a ratio of 5 to 8.
        assertEquals(62.5f, service.getProfileCompleteness(realm, locales, USERS, "userName", "jdoe"));
    }

    @Test
    void sendsTemplateThroughExecutor() throws Exception {
        // Shutting down and awaiting termination lets the send task finish before the query.
        // assertTrue fails the test if the task is still running after ten seconds.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        service.sendTemplate(executor, realm, locales, "welcome", "jdoe@example.com", json(object()));
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        List<JsonValue> emails = new ArrayList<>();
        // List.add returns true, so the handler keeps the query going over every stored email, and
        // a count of one shows exactly one send.
        idm.handleQuery(new RootContext(), newQueryRequest(resourcePath("openidm/external/email")),
                email -> emails.add(email.getContent()));
        assertEquals(1, emails.size());
        assertEquals("welcome", emails.get(0).get("templateName").asString());
        assertEquals("jdoe@example.com", emails.get(0).get("to").asString());
    }

    @Test
    void validatesInput() throws Exception {
        // Requirements are handed out without any policy's policyFunction.
        service.getValidationRequirements(realm, locales, USERS).get("properties").forEach(property ->
                property.get("policies").forEach(policy -> assertFalse(policy.isDefined("policyFunction"))));
        // userName and mail are filled, but sn holds an empty string, which counts as unfilled, so
        // sn is the first failed property.
        JsonValue user = json(object(field("userName", "alice"), field("mail", "a@example.com"), field("sn", "")));
        JsonValue result = service.validateInput(realm, locales, USERS, user);
        assertEquals(false, result.get("result").getObject());
        assertEquals("sn", result.get("failedPolicyRequirements").get(0).get("property").asString());
        // Limited to mail, which is filled, the same object passes even though sn is still empty.
        assertEquals(true,
                service.validateInput(realm, locales, USERS, user, Set.of("mail")).get("result").getObject());
        assertEquals("preferences/marketing",
                IdmIntegrationService.normalizeAttributeName(ptr("/properties/preferences/properties/marketing")));
    }

    @Test
    void listsIdentityProviders() throws Exception {
        // List equality is element by element, so the order counts: localAuthentication must come
        // before google and facebook.
        assertEquals(List.of("localAuthentication", "google", "facebook"),
                service.getObjectIdentityProviders(realm, locales, USERS, "userName", "bjensen", "password"));
        assertEquals(List.of("apple"),
                service.getObjectIdentityProviders(realm, locales, USERS, "userName", "jdoe", "password"));
        // Only provider is kept; clientSecret is dropped, and the result is compared as a plain
        // list of maps.
        JsonValue data = json(array(object(field("provider", "google"), field("clientSecret", "s"))));
        assertEquals(List.of(Map.of("provider", "google")),
                IdmIntegrationService.filterIdentityProviderData(data).getObject());
    }

    @Test
    void mergesJourneyStateTransientFirst() {
        // a is in shared and transient state, b in shared and secure, c only in shared and d only
        // in secure, so every kind of overlap is covered.
        JsonValue shared = json(object(field("objectAttributes", object(field("a", "shared"), field("b", "shared"),
                field("c", "shared")))));
        JsonValue transients = json(object(field("objectAttributes", object(field("a", "transient")))));
        TreeContext context = new TreeContext(shared, transients,
                json(object(field("objectAttributes", object(field("b", "secure"), field("d", "secure"))))));
        // The merge lets transient beat shared for a and secure beat shared for b.
        assertEquals(Map.of("a", "transient", "b", "secure", "c", "shared", "d", "secure"),
                IdmIntegrationService.mapContextToObject(context).getObject());
        // Single reads follow another order: b comes back as shared rather than secure, so secure
        // state is consulted only when neither transient nor shared state holds the name, as d
        // shows.
        assertEquals("transient", service.getAttributeFromContext(context, "a").get().asString());
        assertEquals("shared", service.getAttributeFromContext(context, "b").get().asString());
        assertEquals("secure", service.getAttributeFromContext(context, "d").get().asString());

        // With empty secure state the merge keeps just a, b and c, and d is not found at all.
        TreeContext noSecure = new TreeContext(shared, transients, json(object()));
        assertEquals(3, IdmIntegrationService.mapContextToObject(noSecure).size());
        assertEquals(Optional.empty(), service.getAttributeFromContext(noSecure, "d"));
    }

    @Test
    void storesAndRemovesStateAttributes() {
        TreeContext context = new TreeContext(json(object()), json(object()), json(object()));
        // A slash in the name nests the value, so preferences becomes a map holding marketing.
        service.storeAttributeInState(context.sharedState, "preferences/marketing", true);
        // The list calls append, so aliasList holds both aliases in call order.
        service.storeListAttributeInState(context.sharedState, "aliasList", "google-1");
        service.storeListAttributeInState(context.sharedState, "aliasList", "apple-2");
        JsonValue attributes = service.getSharedAttributesFromContext(context);
        assertEquals(Map.of("preferences", Map.of("marketing", true), "aliasList", List.of("google-1", "apple-2")),
                attributes.getObject());
        // attributes was taken before the removal and keeps both aliases, so it is checked to be a
        // separate copy rather than a live view of the state.
        service.removeAttributeFromState(context.sharedState, "aliasList");
        assertEquals(1, service.getSharedAttributesFromContext(context).size());
        assertEquals(2, attributes.get("aliasList").size());
    }

    @Test
    void realmWithoutIdmFails() {
        // The provider finds no IDM. The first call that needs a handler fails with
        // InvalidConfigurationException carrying this message.
        IdmIntegrationService withoutIdm = new IdmIntegrationService(() -> () -> "openidm", (realm, subject) ->
                Optional.empty());
        assertEquals("Unable to acquire a requestHandler", assertThrows(InvalidConfigurationException.class,
                () -> withoutIdm.getSchema(realm, locales, USERS)).getMessage());
    }
}
