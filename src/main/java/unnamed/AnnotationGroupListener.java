/*
 * Callbacks through which AnnotationGroups reports invitation prompts, failures and accepted
 * groups.
 */
package unnamed;

/**
 * Hears an invitation to an annotation group: the prompt to show, and how accepting it ended.
 */
public interface AnnotationGroupListener {

    void onPrompt(String groupUuid, String groupName, String ownerName);

    void onError(String message);

    void onSuccess(String groupName);

    /**
     * Lets AnnotationGroups skip a second prompt.
     */
    boolean isPromptShown();
}
