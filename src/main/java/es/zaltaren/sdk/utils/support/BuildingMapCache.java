/*
 * Manages the on-disk cache of a floor's map model. It uses a live directory obtained from the
 * model provider and a temporary directory under the cache dir named after the floor id.
 * unzipMapArchive expands a downloaded building zip, including nested zips, into the temporary
 * directory, and writeGenerationStamp records the map timestamp there. readFloorIds,
 * readGenerationStamp and readThresholds read from the live directory, and clearDir deletes either
 * directory recursively.
 */
package es.zaltaren.sdk.utils.support;

import es.zaltaren.sdk.communication.fetch.BuildingModelProvider;
import es.zaltaren.sdk.location.service.tracking.ModelParams;
import es.zaltaren.sdk.model.location.building.MapInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildingMapCache {
    private static final String LOG_TAG = BuildingMapCache.class.getSimpleName();

    public final MapInfo mapInfo;
    public final File buildingDir;
    public final File tmpDir;
    public final File tmpBuildingDir;

    public BuildingMapCache(MapInfo mapInfo, BuildingModelProvider dataProvider) {
        this.mapInfo = mapInfo;
        this.buildingDir = dataProvider.getModelFile(mapInfo.floorId);

        this.tmpDir = es.zaltaren.sdk.communication.net.storage.FileUtils.getOrCreateFile(dataProvider.provider.getCacheDir(), "tmp");
        this.tmpBuildingDir = es.zaltaren.sdk.communication.net.storage.FileUtils.getOrCreateFile(
                dataProvider.provider.getCacheDir(), "tmp/" + mapInfo.floorId);
    }

    public final ArrayList<String> readFloorIds() {
        ArrayList<String> floorIds = new ArrayList<>();
        File floorInfos = new File(buildingDir, "floorInfo.txt");
        if (floorInfos.exists()) {
            // Each line is split on colons, and only lines with exactly two parts contribute their
            // first part. For example, "f12:Ground" adds "f12", while "a:b:c" or a line with no
            // colon is skipped. A missing file gives an empty list.
            try (Scanner scanner = new Scanner(floorInfos).useDelimiter("\\n")) {
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    String[] split = line.split(":");
                    for (int j = 0; j < split.length; j++) {
                        Integer.valueOf(j);
                        String part = split[j];
                    }
                    if (split.length == 2) {
                        floorIds.add(split[0]);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return floorIds;
    }

    public final void clearDir(boolean tmp) {
        // true selects the temporary directory and false the live one.
        File dir = tmp ? tmpBuildingDir : buildingDir;
        dir.getPath();
        dir.getAbsolutePath();
        if (dir.exists()) {
            FileUtils.printTree(dir);
            dir.getAbsolutePath();
            FileUtils.deleteRecursively(dir);
            dir.delete();
        }
    }

    public final void printBuildingTree() {
        buildingDir.getPath();
        buildingDir.getAbsolutePath();
        FileUtils.printTree(buildingDir);
    }

    public final void unzipMapArchive() {
        // The outer archive is read from tmp/<buildingId>.zip, and its entries go into the floor's
        // temporary directory.
        String zipPath = this.tmpDir.getAbsolutePath() + "/" + this.mapInfo.buildingId + ".zip";
        String dstPath = this.tmpBuildingDir.getAbsolutePath();
        for (String innerZip : ZipUtils.unzip(zipPath, dstPath)) {
            // Each extracted path ending in .zip is unpacked again into a subdirectory named after
            // the file without its extension and then deleted. For example, .../floor3.zip goes
            // into dstPath/floor3.
            if (innerZip.endsWith(".zip")) {
                File innerZipFile = new File(innerZip);
                String[] pathComponents = innerZip.split("/");
                String floorOnlyFileName = pathComponents[pathComponents.length - 1];
                String absoluteFloorName = floorOnlyFileName.split(".zip")[0];

                ZipUtils.unzip(innerZip, dstPath + "/"+ absoluteFloorName);
                innerZipFile.delete();
            }
        }

        // The outer archive is deleted once extraction is done.
        new File(zipPath).delete();
    }

    public final boolean writeGenerationStamp() {
        // The stamp is the map timestamp in epoch milliseconds, written as decimal text.
        String generation = String.valueOf(this.mapInfo.getTimestamp().getTime());
        // Written into the temporary directory; readGenerationStamp reads generation.txt from the
        // live directory instead.
        String path = String.format("%s/generation.txt", this.tmpBuildingDir.getAbsolutePath());
        File generationFile = new File(path);
        try (FileWriter writer = new FileWriter(generationFile)) {
            writer.write(generation);
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final long readGenerationStamp() {
        String path = String.format("%s/generation.txt", this.buildingDir.getAbsolutePath());
        File generationFile = new File(path);
        // A missing file gives 0, and so do an empty file, a non-numeric first line or a read
        // failure.
        if (!generationFile.exists()) return 0L;
        long generation = 0L;
        try (BufferedReader br = new BufferedReader(new FileReader(generationFile))) {
            generation = Long.parseLong(br.readLine());
        } catch (NumberFormatException | IOException e) {
            generation = 0L;
        }
        return generation;
    }

    public final ModelParams readThresholds() throws JSONException, IOException {

        // Throws IOException when outdoor-thresholds.json is absent from the live directory.
        // ThresholdWifi and ThresholdGPS are required, and a missing one propagates as
        // JSONException.
        File thresholdsPath = new File(buildingDir, "outdoor-thresholds.json");

        if (thresholdsPath.exists()) {

            String thresholdsText = FileUtils.readText(thresholdsPath);

            JSONObject thresholdsValues = new JSONObject(thresholdsText);
            float wifiDivisor = (float) thresholdsValues.getDouble("ThresholdWifi");
            float gpsDivisor = (float) thresholdsValues.getDouble("ThresholdGPS");

            try {
                JSONObject confusionMatrix = thresholdsValues.getJSONObject("ConfusionMatrix");
                float inIn = (float) confusionMatrix.getDouble("In-In");
                float inOut = (float) confusionMatrix.getDouble("In-Out");
                float outIn = (float) confusionMatrix.getDouble("Out-In");
                float outOut = (float) confusionMatrix.getDouble("Out-Out");

                // The first row holds In-In and In-Out, and the second holds Out-In and Out-Out.
                float[][] probMatrix = new float[][] {
                        {inIn, inOut},
                        {outIn, outOut}
                };

                return new ModelParams(gpsDivisor, probMatrix, wifiDivisor);

            } catch (JSONException e) {
                // If ConfusionMatrix or any of its four entries is missing,
                // ModelParams.transitionMatrix is used, still paired with the two parsed
                // thresholds.
                return new ModelParams(gpsDivisor, ModelParams.transitionMatrix, wifiDivisor);
            }
        } else {
            throw new IOException();
        }

    }
}
