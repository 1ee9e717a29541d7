package org.braledex.openam.integration.idm;

import java.util.List;
import java.util.Map;

/**
 * The terms and conditions settings read from IDM's {@code selfservice/terms}.
 */
public class TermsAndConditionsConfig {

    private String active;
    private List<Version> versions;

    /**
     * Gives the name of the active version.
     * @return the active version's name
     */
    public String getActive() {
        return active;
    }

    /**
     * Gives every version of the terms.
     * @return the versions
     */
    public List<Version> getVersions() {
        return versions;
    }

    /**
     * One version of the terms and conditions.
     */
    public static class Version {

        private String version;
        private Map<String, String> termsTranslations;
        private String createDate;

        /**
         * Gives the version's name.
         * @return the name
         */
        public String getVersion() {
            return version;
        }

        /**
         * Gives the text of the terms.
         * @return the text by locale
         */
        public Map<String, String> getTermsTranslations() {
            return termsTranslations;
        }

        /**
         * Gives when the version was created.
         * @return the creation date
         */
        public String getCreateDate() {
            return createDate;
        }
    }
}
