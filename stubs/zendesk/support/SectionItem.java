// Local stand-in for the Zendesk Help Center section item (com.zendesk:support, not served by any
// registry). Only HelpMvp$Model names it as a parameter type; nothing reads its members.
package zendesk.support;

public class SectionItem {
}
