package ow.alarmclock;

/**
 * The fields are final, so each instance keeps its name and flag.
 */
public class RingtoneHolder {//Simple Class to reference Ringtones

    public final String name;
    public final boolean set;

    public RingtoneHolder(String name, boolean set)
    {
        this.name = name;
        this.set = set;

    }
}
