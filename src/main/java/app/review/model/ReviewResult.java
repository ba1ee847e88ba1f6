package app.review.model;

import java.util.ArrayList;

/**
 * What a ReviewLoadTask run found: alphabet subtopics and topics (session 1), or review groups,
 * lessons and stages (other sessions), or for type 10 the stage lists of sessions 2 (primary) and
 * 3 (secondary).
 */
public class ReviewResult {

    public ArrayList subtopics;
    public ArrayList topics;
    public ArrayList groups;
    public ArrayList lessons;
    public ArrayList rules;
    public ArrayList[] lists;

    public ReviewResult(ArrayList subtopics, ArrayList topics) {
        this.subtopics = subtopics;
        this.topics = topics;
    }

    public ReviewResult(ArrayList groups, ArrayList lessons, ArrayList rules) {
        this.groups = groups;
        this.lessons = lessons;
        this.rules = rules;
    }

    public ReviewResult(ArrayList[] lists) {
        this.lists = lists;
    }

    public ArrayList getSubtopics() { return subtopics; }

    public ArrayList getTopics() { return topics; }

    public ArrayList getGroups() { return groups; }

    public ArrayList getLessons() { return lessons; }

    public ArrayList getRules() { return rules; }

    public ArrayList getPrimaryItems() { return lists != null && lists.length > 0 ? lists[0] : null; }

    public ArrayList getSecondaryItems() { return lists != null && lists.length > 1 ? lists[1] : null; }
}
