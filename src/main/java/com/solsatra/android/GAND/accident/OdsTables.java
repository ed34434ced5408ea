package com.solsatra.android.GAND.accident;

import com.solsatra.gllib.pack.PackFacade;

import java.nio.charset.StandardCharsets;

/**
 * The game's data tables, read once from pack /DB. Resource t of the pack is table t: UTF-8 text,
 * one row per line, cells separated by tabs. A cell is an int (decimal, or hex with 0x), a float
 * (holding a '.'), or else a string. The pack holds tables 0 to CONFIG_TABLE; the last one keeps
 * the config entries that getTableInt and getTableFloat read, one per row in column 0.
 */
public final class OdsTables {
    /** The table whose column 0 holds the config entries, one per row. */
    public static final int CONFIG_TABLE = 56;

    /** tables[t][row][column] holds an Integer, a Float or a String. */
    private static Object[][][] tables;

    public static void loadTables() {
        tables = new Object[CONFIG_TABLE + 1][][];
        PackFacade.openPack("/DB");
        for (int t = 0; t < tables.length; t++) {
            byte[] data = PackFacade.manager.readResource(t, null);
            tables[t] = parseTable(data == null ? "" : new String(data, StandardCharsets.UTF_8));
        }
        PackFacade.manager.close();
    }

    private static Object[][] parseTable(String text) {
        String[] lines = text.split("\n");
        int rowCount = lines.length;
        // A trailing newline ends the last row rather than adding an empty one.
        while (rowCount > 0 && lines[rowCount - 1].trim().length() == 0) {
            rowCount--;
        }
        Object[][] rows = new Object[rowCount][];
        for (int r = 0; r < rowCount; r++) {
            String line = lines[r];
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            String[] cells = line.split("\t", -1);
            rows[r] = new Object[cells.length];
            for (int c = 0; c < cells.length; c++) {
                rows[r][c] = parseCell(cells[c]);
            }
        }
        return rows;
    }

    private static Object parseCell(String cell) {
        try {
            if (cell.startsWith("0x") || cell.startsWith("0X")) {
                return Integer.valueOf((int) Long.parseLong(cell.substring(2), 16));
            }
            if (cell.indexOf('.') >= 0) {
                return Float.valueOf(Float.parseFloat(cell));
            }
            return Integer.valueOf(Integer.parseInt(cell));
        } catch (NumberFormatException e) {
            return cell;
        }
    }

    public static int getRowCount(int table) {
        return tables[table].length;
    }

    public static int getIntValue(int table, int column, int row) {
        return ((Number) tables[table][row][column]).intValue();
    }

    public static float getFloatValue(int table, int column, int row) {
        return ((Number) tables[table][row][column]).floatValue();
    }

    public static String getStringValue(int table, int column, int row) {
        return String.valueOf(tables[table][row][column]);
    }

    /** Cells that pack two shorts keep the low one in bits 0-15 and the high one in bits 16-31. */
    public static int getLowShort(int table, int column, int row) {
        return toShort(getIntValue(table, column, row));
    }

    public static int getHighShort(int table, int column, int row) {
        return (getIntValue(table, column, row) >> 16) & 0xFFFF;
    }

    public static int toShort(int value) {
        return value & 0xFFFF;
    }

    public static int getTableInt(int entry) {
        return getIntValue(CONFIG_TABLE, 0, entry);
    }

    public static float getTableFloat(int entry) {
        return getFloatValue(CONFIG_TABLE, 0, entry);
    }
}
