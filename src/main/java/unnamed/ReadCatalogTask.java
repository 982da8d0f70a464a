package unnamed;

import java.io.IOException;

/**
 * Reads a stored catalog back from the record store as a background task.
 */
public final class ReadCatalogTask extends AsyncTask {

    private final int catalogId;

    public ReadCatalogTask(MidpDevice platform, int catalogId, TransferListener listener) {
        super(platform, listener);
        this.catalogId = catalogId;
    }

    public final String toString() {
        // There is no space before the id: catalog 3 shows as "task read catalog3".
        return "task read catalog" + catalogId;
    }

    public final Object compute() throws IOException, TaskException {
        // The record is named "catalog" followed by the id, for example "catalog3" for id 3.
        return new MenuData(platform.readFile("catalog" + catalogId));
    }
}
