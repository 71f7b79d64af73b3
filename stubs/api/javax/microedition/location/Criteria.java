/* Stand-in for the JSR-179 Location API (see LocationProvider.java). */
package javax.microedition.location;

public class Criteria {
    private boolean speedAndCourse;

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourse = required;
    }
}
