package models;

/** Sticky EventBus event asking the review list to refresh. */
public class ReviewListEvent {
}
