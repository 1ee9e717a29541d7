package org.braledex.openam.integration.idm;

import java.util.Optional;

import org.braledex.json.resource.RequestHandler;
import org.braledex.openam.core.realms.Realm;

/**
 * Vends the {@link RequestHandler} to call IDM with, handed in by the access-management server.
 */
public interface RequestHandlerProvider {

    /**
     * Gives the request handler for IDM in the realm.
     * @param realm the realm
     * @param subject optional subject whose privileges the requests use, or null
     * @return the request handler, or empty where the realm has no IDM
     */
    Optional<RequestHandler> get(Realm realm, String subject);
}
