/*
 * Plain holder for one check-in: a uuid with major and minor numbers, a type string and an integer
 * check-in id, all set by the constructor.
 */
package nl.quanolor.flexapp;

class ActiveCheckin {
    String uuid;
    int major;
    int minor;
    String type;
    int checkin_id;

    public ActiveCheckin(String uuid, int major, int minor, String type, int checkin_id) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.type = type;
        this.checkin_id = checkin_id;
    }
}
