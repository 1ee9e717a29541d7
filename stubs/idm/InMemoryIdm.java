// Stands in for the identity-management server (IDM): JSON resources kept in memory by full path, seeded from a file.
package idm;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;

public final class InMemoryIdm implements RequestHandler {

    private final Map<String, JsonValue> resources = new LinkedHashMap<>();

    /**
     * Loads the resources from a JSON file that maps each full path to its content.
     * @param dataFile the seed file
     * @throws IOException if the file can't be read
     */
    public InMemoryIdm(Path dataFile) throws IOException {
        JsonValue data = json(new ObjectMapper().readValue(dataFile.toFile(), Map.class));
        data.keys().forEach(path -> resources.put(path, data.get(path)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return answer(() -> {
            String path = request.getResourcePath().toString();
            Profile profile = Profile.of(path);
            if (profile == null) {
                return new ResourceResponse(find(path).copy());
            }
            JsonValue object = find(profile.objectPath());
            Object value = "completeness".equals(profile.attribute())
                    ? completeness(profile, object) : object.get(profile.attribute()).copy();
            return new ResourceResponse(json(object(field(profile.attribute(), value))));
        });
    }

    @Override
    public Promise<Void, ResourceException> handleQuery(Context context, QueryRequest request,
                                                        QueryResourceHandler handler) {
        return answer(() -> {
            String prefix = request.getResourcePath() + "/";
            QueryFilter<JsonPointer> filter = request.getQueryFilter();
            for (Map.Entry<String, JsonValue> entry : resources.entrySet()) {
                String path = entry.getKey();
                if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0
                        && (filter == null || filter.matches(entry.getValue()))) {
                    if (!handler.handleResource(new ResourceResponse(entry.getValue().copy()))) {
                        break;
                    }
                }
            }
            return null;
        });
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return answer(() -> new ResourceResponse(create(request.getResourcePath().toString(), request.getContent())));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return answer(() -> {
            String path = request.getResourcePath().toString();
            Profile profile = Profile.of(path);
            JsonValue content = request.getContent().copy();
            if (profile == null) {
                resources.put(path, content);
            } else {
                find(profile.objectPath()).put(profile.attribute(), content.get(profile.attribute()));
            }
            return new ResourceResponse(content.copy());
        });
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return answer(() -> {
            JsonValue object = find(request.getResourcePath().toString());
            for (PatchOperation operation : request.getPatchOperations()) {
                JsonPointer field = ptr(operation.getField());
                // Every operation other than replace is treated as removing the field. IDM's patch
                // also supports operations such as add and increment, which this stub turns into
                // removals.
                if ("replace".equals(operation.getOperation())) {
                    object.putPermissive(field, json(operation.getValue()).copy());
                } else {
                    String[] tokens = field.toArray();
                    JsonValue parent = object.get(new JsonPointer(Arrays.copyOf(tokens, tokens.length - 1)));
                    if (parent != null) {
                        parent.remove(tokens[tokens.length - 1]);
                    }
                }
            }
            return new ResourceResponse(object.copy());
        });
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return answer(() -> {
            String path = request.getResourcePath().toString();
            return new ActionResponse(switch (request.getAction()) {
                case "increment" -> increment(path);
                case "validateObject" -> validate(path, request.getContent(), false);
                case "validateProperty" -> validate(path, request.getContent().get("properties"), true);
                case "sendTemplate" -> create(path, request.getContent());
                default -> throw new BadRequestException("Unsupported action " + request.getAction());
            });
        });
    }

    private synchronized <V> Promise<V, ResourceException> answer(Callable<V> work) {
        try {
            return Promise.resolved(work.call());
        } catch (ResourceException e) {
            return Promise.failed(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonValue find(String path) throws NotFoundException {
        JsonValue resource = resources.get(path);
        if (resource == null) {
            throw new NotFoundException("No resource at " + path);
        }
        return resource;
    }

    private JsonValue create(String path, JsonValue content) {
        JsonValue object = content.copy();
        String id = object.get("_id").defaultTo(UUID.randomUUID().toString()).asString();
        object.put("_id", id);
        if (!object.isDefined("createDate")) {
            object.put("createDate", Instant.now().toString());
        }
        resources.put(path + "/" + id, object);
        return object.copy();
    }

    private JsonValue increment(String path) throws ResourceException {
        Profile profile = Profile.of(path);
        if (profile == null) {
            throw new BadRequestException("Only a profile attribute can be incremented: " + path);
        }
        JsonValue object = find(profile.objectPath());
        int count = object.get(profile.attribute()).defaultTo(0).asDouble().intValue() + 1;
        object.put(profile.attribute(), count);
        return json(object(field(profile.attribute(), count)));
    }

    private double completeness(Profile profile, JsonValue object) throws NotFoundException {
        JsonValue properties = find(profile.root() + "/schema/" + profile.resource()).get("properties");
        long held = properties.keys().stream().filter(key -> isFilled(object.get(key))).count();
        return 100.0 * held / properties.size();
    }

    /**
     * Checks the values against the stored policy's required policies: all of them, or only those given.
     */
    private JsonValue validate(String path, JsonValue values, boolean onlyGiven) throws NotFoundException {
        JsonValue failed = json(array());
        for (JsonValue property : find(path).get("properties")) {
            String name = property.get("name").asString();
            for (JsonValue policy : property.get("policies")) {
                // Only the required policy is checked. IDM's policy service also evaluates the
                // other policies a property lists, and this stub never reports them.
                if ("required".equals(policy.get("policyId").asString()) && (!onlyGiven || values.isDefined(name))
                        && !isFilled(values.get(name))) {
                    failed.add(object(field("property", name),
                            field("policyRequirements", policy.get("policyRequirements"))));
                }
            }
        }
        return json(object(field("result", failed.size() == 0), field("failedPolicyRequirements", failed)));
    }

    private static boolean isFilled(JsonValue value) {
        Object object = value.getObject();
        return object != null && !"".equals(object) && !List.of().equals(object) && !Map.of().equals(object);
    }

    /**
     * A path {@code <root>/profile/<resource>/<id>/<attribute>}: an attribute of {@code <root>/<resource>/<id>}.
     */
    private record Profile(String root, String resource, String id, String attribute) {

        static Profile of(String path) {
            String[] tokens = path.split("/");
            int last = tokens.length - 1;
            return tokens.length < 5 || !"profile".equals(tokens[1]) ? null : new Profile(tokens[0],
                    String.join("/", Arrays.copyOfRange(tokens, 2, last - 1)), tokens[last - 1], tokens[last]);
        }

        String objectPath() {
            return root + "/" + resource + "/" + id;
        }
    }
}
