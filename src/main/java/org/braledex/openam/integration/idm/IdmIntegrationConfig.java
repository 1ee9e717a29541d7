package org.braledex.openam.integration.idm;

/**
 * The IDM integration settings, handed in by the access-management server.
 */
public interface IdmIntegrationConfig {

    /**
     * Gives the global IDM integration settings.
     * @return the global settings
     */
    GlobalConfig global();

    /**
     * The global IDM integration settings.
     */
    interface GlobalConfig {

        /**
         * Gives the path that every request to IDM starts with.
         * @return the IDM deployment path, such as {@code openidm}
         */
        String idmDeploymentPath();
    }
}
