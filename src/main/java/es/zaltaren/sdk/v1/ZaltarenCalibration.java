package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.utils.support.BundleUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

/**
 * Model class representing a recorded calibration, identified by its file name.
 */
@SuppressWarnings("unused")
public class ZaltarenCalibration {

    File file;

    String filename;
    private int floorId;
    private String buildingIdentifier;
    private Date timestamp;

    /**
     * Name of the calibration file.
     *
     * @return Calibration filename.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Getter of the floor this calibration belongs to.
     *
     * @return Floor identifier of the calibration.
     */
    public int getFloorId() {
        return floorId;
    }

    /**
     * Identifier of the building this calibration belongs to.
     *
     * @return Building to which this calibration belongs.
     */
    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    /**
     * Size of the calibration file in bytes.
     *
     * @return Size of the calibration file in bytes.
     */
    public long getSize() {
        return file != null ? file.length() : 0;
    }

    /**
     * Timestamp of the calibration when it was recorded.
     *
     * @return Recording timestamp.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Creates a new calibration model with the information that is contained in the file name.
     */
    public ZaltarenCalibration(File storedFile) {
        // Parses names shaped <floor>-<six date fields>-<name>_<building>.<ext>. For example, a
        // name starting with "3-" and ending in "_42.zip" gives floor 3 and building "42".
        file = storedFile;
        filename = storedFile.getName();

        String noBuilding;
        String[] chunks = filename.split("_");
       // The building id is taken from the last underscore chunk only when that chunk has exactly
       // one dot; otherwise it is "-1". Only the first chunk is used for the floor and the date.
       if(chunks.length >= 2){
            String[] aux = chunks[chunks.length-1].split("\\.");
            if(aux.length == 2) {
                buildingIdentifier = aux[0];
            } else {
                buildingIdentifier = "-1";
            }
            noBuilding = chunks[0];
        } else {
            buildingIdentifier = "-1";
            noBuilding = filename;
        }
        boolean negativeFloor = noBuilding.startsWith("-");
        String[] data = (negativeFloor ? noBuilding.substring(1) : noBuilding).split("-");
        if (negativeFloor) data[0] = "-" + data[0];

        // Throws if the first dash field is not an integer or if there are fewer than seven dash
        // fields.
        floorId = Integer.parseInt(data[0]);
        String timestampString = String.format("%s-%s-%s-%s-%s-%s", data[1],data[2],
                data[3], data[4], data[5], data[6]);
        // An unparseable date is only printed, and timestamp stays null.
        try {
            timestamp = BundleUtils.parseDate(timestampString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the name the File constructor parses, but without an extension. file stays null, so
     * isSaved() is false.
     */
    public ZaltarenCalibration(String calibrationName, String buildingIdentifier,
                            int floorId, Date timestamp){
        this.buildingIdentifier = buildingIdentifier;
        this.floorId = floorId;
        this.timestamp = timestamp;
        StringBuilder builder = new StringBuilder();
        builder.append(floorId)
                .append("-")
                .append(BundleUtils.formatDate(timestamp))
                .append("-")
                .append(calibrationName)
                .trimToSize();

        // Spaces become dashes, so the name "my walk" on building 42 ends in "-my-walk_42".
        filename = builder.toString().replace(" ", "-");
        filename+="_"+buildingIdentifier;
    }

    public boolean isSaved() {
        return file != null && file.exists();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZaltarenCalibration that = (ZaltarenCalibration) o;

        if (floorId != that.floorId) return false;
        if (file != null ? !file.equals(that.file) : that.file != null) return false;
        if (filename != null ? !filename.equals(that.filename) : that.filename != null)
            return false;
        return timestamp != null ? timestamp.equals(that.timestamp) : that.timestamp == null;
    }

    @Override
    public int hashCode() {
        int result = file != null ? file.hashCode() : 0;
        result = 31 * result + (filename != null ? filename.hashCode() : 0);
        result = 31 * result + floorId;
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }
}
