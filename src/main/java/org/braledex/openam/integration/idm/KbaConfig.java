package org.braledex.openam.integration.idm;

import java.util.Map;

/**
 * The knowledge-based authentication (KBA) settings read from IDM's {@code selfservice/kba}.
 */
public class KbaConfig {

    private Map<String, Map<String, String>> questions;
    private int minimumAnswersToDefine;
    private int minimumAnswersToVerify;

    /**
     * Gives the questions.
     * @return the text of each question by question id, then by locale
     */
    public Map<String, Map<String, String>> getQuestions() {
        return questions;
    }

    /**
     * Gives how many answers a user must define.
     * @return the minimum number of answers to define
     */
    public int getMinimumAnswersToDefine() {
        return minimumAnswersToDefine;
    }

    /**
     * Gives how many answers a user must give to be verified.
     * @return the minimum number of answers to verify
     */
    public int getMinimumAnswersToVerify() {
        return minimumAnswersToVerify;
    }
}
