/*
 * Walks one registration and login journey through IdmIntegrationService against an InMemoryIdm
 * seeded from a JSON file, and prints each step's result. Every realm and subject gets that same
 * in-memory IDM, so all requests act on one map of resources. The steps must run in order. The
 * user object is built from journey state, validated and completed, then created. Every later
 * read, patch and counter call uses the _id the IDM generated at creation.
 */
package org.braledex.openam.integration.idm.example;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.json.resource.ResourcePath.resourcePath;

import idm.InMemoryIdm;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.integration.idm.IdmIntegrationService;
import org.braledex.openam.integration.idm.KbaConfig;
import org.braledex.openam.integration.idm.TermsAndConditionsConfig;
import org.braledex.services.context.RootContext;
import org.braledex.util.i18n.PreferredLocales;
import org.braledex.util.query.QueryFilter;

/**
 * Plays the access-management server's part: creates the service over the in-memory IDM and walks one
 * registration and login journey through it, printing each result.
 */
public final class IdmIntegrationExample {

    private static final String USERS = IdmIntegrationService.DEFAULT_IDENTITY_RESOURCE;
    private static final String USER_NAME = IdmIntegrationService.DEFAULT_IDM_IDENTITY_ATTRIBUTE;

    private IdmIntegrationExample() {
    }

    /**
     * Runs the journey.
     * @param args the in-memory IDM's data file, {@code stubs/idm/idm-data.json} by default
     * @throws Exception if a step fails
     */
    public static void main(String[] args) throws Exception {
        // The first argument, when given, replaces the relative default path, which resolves
        // against the working directory; an unreadable file makes the InMemoryIdm constructor
        // throw an IOException.
        InMemoryIdm idm = new InMemoryIdm(Path.of(args.length > 0 ? args[0] : "stubs/idm/idm-data.json"));
        // Both config interfaces have a single method, so the nested lambda is a config whose
        // global settings give the deployment path openidm. The second lambda ignores realm and
        // subject and always offers the in-memory IDM, so no call fails for want of a handler.
        IdmIntegrationService service = new IdmIntegrationService(() -> () -> "openidm",
                (realm, subject) -> Optional.of(idm));
        Realm realm = new Realm();
        PreferredLocales locales = new PreferredLocales();

        print("schema properties", service.getSchema(realm, locales, USERS).get("properties").keys());
        print("requirements", service.getValidationRequirements(realm, locales, USERS));

        // The arguments are shared, transient and secure state, in that order. givenName is Al in
        // shared state and Alice in transient state, so the reads below show which state wins.
        TreeContext context = new TreeContext(
                json(object(field("objectAttributes", object(field(USER_NAME, "alice"), field("givenName", "Al"))))),
                json(object(field("objectAttributes",
                        object(field("password", "S3cret!"), field("givenName", "Alice"))))),
                json(object()));
        // Each write goes to shared state only; the empty sn is stored as is, and the in-memory
        // IDM's required-policy check counts an empty string as unfilled.
        service.storeAttributeInState(context.sharedState, "mail", "alice@example.com");
        service.storeAttributeInState(context.sharedState, "sn", "");
        service.storeListAttributeInState(context.sharedState, "aliasList", "github-4242");
        service.storeAttributeInState(context.sharedState, "nickname", "ally");
        service.removeAttributeFromState(context.sharedState, "nickname");
        print("shared attributes", service.getSharedAttributesFromContext(context));
        // Transient state is read before shared state, so this prints Alice, not Al.
        print("givenName from state", service.getAttributeFromContext(context, "givenName").orElse(null));
        // Merges the three states into one object. Transient values beat shared ones, so givenName
        // is Alice and the transient password is included alongside the shared mail, sn and
        // aliasList.
        JsonValue newUser = IdmIntegrationService.mapContextToObject(context);
        print("object from state", newUser);

        JsonValue failures = service.validateInput(realm, locales, USERS, newUser);
        print("validate object", failures);
        // The example relies on the validation above reporting at least one failed requirement.
        String failed = failures.get("failedPolicyRequirements").get(0).get("property").asString();
        // A schema pointer is rebuilt to show the properties segments being stripped: the test
        // maps /properties/preferences/properties/marketing to preferences/marketing, so
        // /properties/sn would print sn.
        print("attribute to fix", IdmIntegrationService.normalizeAttributeName(ptr("/properties/" + failed)));
        newUser.put(failed, "Smith");
        // The set limits validation to the named property, which now holds Smith.
        print("validate " + failed, service.validateInput(realm, locales, USERS, newUser, Set.of(failed)));

        // The in-memory IDM gives the object a random UUID as _id and the current time as
        // createDate where these are absent, then stores it under the resource path plus that id.
        JsonValue created = service.createObject(realm, locales, USERS, newUser);
        String id = created.get("_id").asString();
        print("created", created);
        // Each lookup must match exactly one object: no match throws NotFoundException and several
        // throw ConflictException, as the test checks.
        print("by userName", service.getObject(realm, locales, USERS, USER_NAME, "alice").get("_id"));
        print("by id", service.getObject(realm, locales, USERS, id).get(USER_NAME));
        print("mail by userName", service.getObject(realm, locales, USERS, USER_NAME, "alice", "mail").get("mail"));
        print("by filter", service.getObject(realm, locales, USERS,
                QueryFilter.equalTo(ptr("mail"), "alice@example.com")).get(USER_NAME));

        // The template is sent as a task on the executor. Shutting down and awaiting termination
        // lets that task finish before the IDM is queried for the stored email.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        service.sendTemplate(executor, realm, locales, IdmIntegrationService.DEFAULT_IDM_REGISTRATION_EMAIL_TEMPLATE,
                created.get("mail").asString(), json(object(field("givenName", created.get("givenName")))));
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        // The in-memory IDM keeps each sent template as a resource directly under
        // openidm/external/email; returning true lets the query go on to the next stored email.
        idm.handleQuery(new RootContext(), newQueryRequest(resourcePath("openidm/external/email")), email -> {
            print("email kept by IDM", email.getContent());
            return true;
        });

        TermsAndConditionsConfig terms = service.getActiveTerms(realm, locales);
        print("active terms", terms.getActive());
        service.updateTermsAccepted(realm, locales, USERS, id,
                json(object(field("termsVersion", terms.getActive()), field("acceptDate", "2026-12-11T10:00:00Z"))));
        print("accepted terms", service.getAcceptedTerms(realm, locales, USERS, USER_NAME, "alice"));

        print("consent mappings", service.getConsentMappings(realm, locales, USERS));
        KbaConfig kba = service.getKbaConfig(realm, locales);
        print("KBA questions", kba.getQuestions() + ", define " + kba.getMinimumAnswersToDefine()
                + ", verify " + kba.getMinimumAnswersToVerify());

        // Completeness is 100 times the filled schema properties over all of them, so 5 filled of
        // 8 gives 62.5.
        print("completeness", service.getProfileCompleteness(realm, locales, USERS, USER_NAME, "alice"));
        // An empty givenName removes the attribute instead of storing an empty string, and the
        // nested preferences map is merged leaf by leaf. The null subject reaches the handler
        // provider as is.
        service.patchObject(realm, locales, USERS, id, Map.of("telephoneNumber", "+1 555 0100",
                "preferences", Map.of("marketing", true), "givenName", ""), null);
        print("patched", service.getObject(realm, locales, USERS, id));
        print("completeness after patch",
                service.getProfileCompleteness(realm, locales, USERS, USER_NAME, "alice"));

        // A new user has no loginCount yet. The in-memory IDM's increment counts an absent value
        // as zero, so the read after the login gives 1.
        print("login count", service.retrieveLoginCount(realm, locales, USERS, id));
        service.incrementLoginCount(realm, locales, USERS, id);
        print("login count after login", service.retrieveLoginCount(realm, locales, USERS, id));
        print("created on", service.retrieveCreateDate(realm, locales, USERS, id));
        // The last argument names the password attribute; the test expects jdoe to give only
        // apple.
        print("providers of alice", service.getObjectIdentityProviders(realm, locales, USERS, USER_NAME,
                "alice", IdmIntegrationService.DEFAULT_PASSWORD_ATTRIBUTE));
        print("providers of jdoe", service.getObjectIdentityProviders(realm, locales, USERS, USER_NAME,
                "jdoe", IdmIntegrationService.DEFAULT_PASSWORD_ATTRIBUTE));
        // The test shows clientSecret dropped from each provider entry.
        print("client-safe provider data", IdmIntegrationService.filterIdentityProviderData(json(array(
                object(field("provider", "github"), field("uiConfig", object(field("buttonDisplayName", "GitHub"))),
                        field("clientSecret", "s3cr3t"))))));
    }

    private static void print(String step, Object result) {
        System.out.println(step + ": " + result);
    }
}
