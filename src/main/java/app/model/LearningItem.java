package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of the rules pager: chapter 119 a rule card (ruleInfo), 101 a word of a rule
 * (lessonItem), 120 the list of the next rules (nextItems).
 */
public class LearningItem implements Serializable {
    public String key;
    public int chapterType;
    public RuleInfo ruleInfo;
    public LessonItem lessonItem;
    public ArrayList<RuleItem> nextItems;

    public LearningItem(String key, int chapterType, RuleInfo ruleInfo, LessonItem lessonItem, ArrayList<RuleItem> nextItems) {
        this.key = key;
        this.chapterType = chapterType;
        this.ruleInfo = ruleInfo;
        this.lessonItem = lessonItem;
        this.nextItems = nextItems;
    }

    public String getKey() { return key; }

    public int getChapterType() { return chapterType; }

    public RuleInfo getRuleInfo() { return ruleInfo; }

    public LessonItem getLessonItem() { return lessonItem; }

    public ArrayList<RuleItem> getNextItems() { return nextItems; }
}
