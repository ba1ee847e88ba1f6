package app.ui.levelpicker;

/**
 * The course list screen as the level picker and the course list adapter reach it (the fragment
 * tagged "courses_main_fragment", or LevelsListFragment): told when the levels screen closes, and
 * asked to read its courses again and redraw them.
 */
public interface ImageBatch {

    /** The level picker over the course list was closed. */
    void onLevelsClosed();

    /** The language or theme changed while the level picker was open: courses are read again. */
    void reloadCourses();

    /** Reads the course list again. */
    void reload();

    /** Redraws the course list. */
    void refresh();
}
