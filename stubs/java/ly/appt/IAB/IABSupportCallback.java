// Stand-in for the in-app billing service (not served here): how a purchase answers.
package ly.appt.IAB;

public interface IABSupportCallback {
    void success();

    void restore();

    void error();
}
