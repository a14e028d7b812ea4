package it.jrc.extract.data;

import it.jrc.extract.model.Profile;
import it.jrc.extract.model.Type;
import it.jrc.extract.model.Variant;
import it.jrc.extract.tools.SignatureHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.Driver;

/**
 * The database of variants.
 */
public final class VariantDatabase implements MatchStore, NormalizeStore {

    /**
     * The connection pool.
     */
    private ConnectionPool _connectionpool;

    /**
     * The signature helper.
     */
    private SignatureHelper _sighel;

    public void init(String databasefile, String ponderationpath) throws DatabaseException {
        try {
            Driver.load();
            LOGGER.info("init(" + databasefile + ") database");
            _connectionpool = new ConnectionPool(databasefile);
            Connection connection = null;
            try {
                connection = _connectionpool.createConnection();
                try {
                    List<String> ls = new ArrayList<>();
                    // Table names are lower-cased because H2 reports unquoted identifiers in upper
                    // case.
                    ResultSet rs = connection.getMetaData().getTables(null, null, null, null);
                    while (rs.next()) {
                        ls.add(rs.getString("TABLE_NAME").toLowerCase());
                    }
                    rs.close();
                    if (ls.contains("variant")) {
                        rs = connection.createStatement().executeQuery("SELECT count(*) FROM variant");
                        rs.next();
                        LOGGER.info("variant table has #" + rs.getInt(1) + " records");
                        rs.close();
                    } else {
                        LOGGER.warn("database seems to be empty");
                    }
                } catch (SQLException sqlex) {
                    throw new DatabaseException(sqlex);
                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (SQLException sqlex) {
            LOGGER.warn("cannot init()");
            throw new DatabaseException(sqlex);
        }
        // Without a ponderation path no signature helper exists. Every insert and every
        // variant-text update will then fail.
        if (ponderationpath != null) {
            try {
                _sighel = new SignatureHelper(ponderationpath);
            } catch (IOException ioex) {
                throw new DatabaseException("cannot init signature helper at [" + ponderationpath + "]", ioex);
            }
        }
    }

    public void term() throws DatabaseException {
        _sighel = null;
        try {
            // The helper is cleared before the pool, so term() cannot be followed by further use
            // without a new init().
            _connectionpool.term();
            _connectionpool = null;
        } catch (SQLException sqlex) {
            LOGGER.warn("cannot term()");
            throw new DatabaseException(sqlex);
        }
        Driver.unload();
    }

    public int numVariants() throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            ResultSet rs = pc.getConnection().createStatement().executeQuery("SELECT count(*) FROM variant");
            rs.next();
            int result = rs.getInt(1);
            rs.close();
            return result;
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    @Override
    public List<Variant> getVariantsByVariant(String variant, String type) throws DatabaseException {
        List<Variant> result = new ArrayList<>();
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = pc
                    .prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE variant = ?"
                            + (type != null ? " AND type = ?" : ""));
            ps.setString(1, variant);
            if (type != null) {
                ps.setString(2, type);
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new Variant(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6)));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    @Override
    public List<String> getSelectorsSignatures(String variant) {
        List<String> result = new ArrayList<>();

        // Requires init() to have been given a ponderation path. Otherwise _sighel is null and
        // this throws a NullPointerException.
        List<String> lsignatures = _sighel.getSignatures(variant);

        // ///////////////////////////////
        // original signature
        // ///////////////////////////////
        String signature = SignatureHelper.toPlain(lsignatures);
        result.add(signature);
        // ///////////////////////////////
        // single-character wildcard appended to each element, replacing its
        // last character, and the element without its last character
        // ///////////////////////////////
        for (int i = 0; i < lsignatures.size(); i++) {
            List<String> ls = new ArrayList<>(lsignatures);
            ls.set(i, ls.get(i) + "_");
            result.add(SignatureHelper.toPlain(ls));
            // After "_" is appended the element is one character longer, so cutting two characters
            // both drops the "_" and replaces the original last character. Example: "abc" becomes
            // "abc_" and then "ab_". A one-character element "a" becomes "_".
            ls.set(i, ls.get(i).substring(0, ls.get(i).length() - 2) + "_");
            result.add(SignatureHelper.toPlain(ls));
            // This drops the "_" to leave the element shortened by one ("ab_" becomes "ab"). A
            // lone "_" is kept, since removing it would leave an empty element.
            if (ls.get(i).length() > 1) {
                ls.set(i, ls.get(i).substring(0, ls.get(i).length() - 1));
                result.add(SignatureHelper.toPlain(ls));
            }
        }
        // ///////////////////////////////
        // single-character wildcard prepended to each element, replacing its
        // first character, and the element without its first character
        // ///////////////////////////////
        for (int i = 0; i < lsignatures.size(); i++) {
            List<String> ls = new ArrayList<>(lsignatures);
            ls.set(i, "_" + ls.get(i));
            result.add(SignatureHelper.toPlain(ls));
            // substring(2) removes the "_" and the original first character. Example: "_abc"
            // becomes "_bc". A one-character element becomes "_".
            ls.set(i, "_" + ls.get(i).substring(2));
            result.add(SignatureHelper.toPlain(ls));
            // Leaves the element without its first character ("_bc" becomes "bc").
            if (ls.get(i).length() > 1) {
                ls.set(i, ls.get(i).substring(1));
                result.add(SignatureHelper.toPlain(ls));
            }
        }
        // ///////////////////////////////
        // remove each element in turn
        // (if signature has at least 3 elements)
        // ///////////////////////////////
        if (lsignatures.size() > 2) {
            for (int i = 0; i < lsignatures.size(); i++) {
                List<String> ls = new ArrayList<>(lsignatures);
                ls.remove(i);
                result.add(SignatureHelper.toPlain(ls));
            }
        }
        // ///////////////////////////////
        // keep the first two elements and replace the rest
        // by a wildcard
        // (if signature has at least 3 elements)
        // ///////////////////////////////
        if (lsignatures.size() > 2) {
            List<String> ls = new ArrayList<>();
            ls.add(lsignatures.get(0));
            ls.add(lsignatures.get(1));
            ls.add("%");
            result.add(SignatureHelper.toPlain(ls));
        }
        // ///////////////////////////////
        // keep first and last elements and replace the middle by a wildcard
        // (if signature has at least 2 elements)
        // ///////////////////////////////
        if (lsignatures.size() > 1) {
            List<String> ls = new ArrayList<>();
            ls.add(lsignatures.get(0));
            ls.add("%");
            ls.add(lsignatures.get(lsignatures.size() - 1));
            result.add(SignatureHelper.toPlain(ls));
        }

        return result;
    }

    @Override
    public List<Variant> getVariantsByVariantSignature(String signature, int[] boundary) throws DatabaseException {
        List<Variant> result = new ArrayList<>();
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = null;
            // Exact signatures use equality, so the signature index can be used directly. Any "_"
            // or "%" makes the string a LIKE pattern, which means a literal underscore in a
            // signature is also treated as a wildcard. The boundary argument is not used.
            if (!signature.contains("_") && !signature.contains("%")) {
                ps = pc.prepareStatement(
                        "SELECT key, id, type, source, variant, languages FROM variant WHERE signature = ?");
            } else {
                ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant "
                        + "WHERE signature LIKE ?");
            }
            ps.setString(1, signature);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new Variant(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6)));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    @Override
    public long[] store(int id, String type, String source, String variant) throws DatabaseException {
        long[] result = null;

        // -1 means "no profile yet": a new profile is created with this variant as its canonical.
        // The result is {variant key, profile id}.
        if (id == -1) {
            result = addProfile(type, source, variant, null);

        } else {
            // result[0] stays -1 when a variant with the same text and type already exists
            // anywhere, not only in profile id, and nothing is inserted.
            result = new long[] { -1, id };
            if (getVariantsByVariant(variant, type).isEmpty()) {
                long r = addVariant(id, source, variant, null);
                result[0] = r;
            }
        }

        return result;
    }

    /**
     * Retrieves the variant given its key.
     * 
     * @param key
     *            The key.
     * @return The variant. Returns null if variant with given key has not been
     *         found.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public Variant getVariantByKey(long key) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            return getVariantByKey(pc, key);

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Internal implementation of getVariantByKey.
     * 
     * @param c
     *            Open and globally managed pooled connection.
     * @param key
     *            The key.
     * @return The variant. Returns null if variant with given key has not been
     *         found.
     * @throws SQLException
     *             Thrown in case of error.
     */
    private Variant getVariantByKey(PooledConnection c, long key) throws SQLException {
        Variant result = null;

        PreparedStatement ps = c
                .prepareStatement("SELECT key, id, type, source, variant, languages FROM variant " + "WHERE key = ?");
        ps.setLong(1, key);

        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = new Variant(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5),
                    rs.getString(6));
        }
        rs.close();
        return result;
    }

    @Override
    public Variant getCanonicalVariantByKey(long key) throws DatabaseException {
        Variant result = null;

        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            // Looks up the profile of the given key and returns that profile's canonical row. The
            // result is null if the key is unknown or the profile has no canonical variant.
            PreparedStatement ps = pc.prepareStatement(
                    "SELECT key, id, type, source, variant, languages FROM variant "
                            + "WHERE id = (SELECT id FROM variant WHERE key = ?) AND canonical = true");
            ps.setLong(1, key);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new Variant(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    /**
     * Retrieves all variants that have been marked as deleted.
     * 
     * @return The list of variants. Cannot be null.
     * @throws DatabaseException
     *             Thrown in case of error.
     * 
     * @see #deleteVariant(Variant)
     */
    public List<Variant> getVariantsDeleted() throws DatabaseException {
        List<Variant> result = new ArrayList<>();

        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = pc.prepareStatement(
                    "SELECT key, id, type, source, variant, languages FROM variant " + "WHERE languages = '-u,'");

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new Variant(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6)));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    /**
     * @param id
     *            Profile id.
     * @return Variants of profile with given id. Canonical variant is first.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public List<Variant> getVariantsById(int id) throws DatabaseException {
        List<Variant> result = new ArrayList<>();

        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = pc.prepareStatement(
                    "SELECT key, type, source, variant, languages FROM variant " + "WHERE id = ? ORDER BY canonical DESC");
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new Variant(rs.getLong(1), id, rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    /**
     * @param type
     *            Match type.
     * @return All variants of given type.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    @Override
    public List<Variant> getVariantsByType(String type) throws DatabaseException {
        List<Variant> result = new ArrayList<>();
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = pc
                    .prepareStatement("SELECT key, id, source, variant, languages FROM variant WHERE type = ?");
            ps.setString(1, type);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new Variant(rs.getLong(1), rs.getInt(2), type, rs.getString(3), rs.getString(4),
                        rs.getString(5)));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    /**
     * Query profiles by given variant.
     * 
     * @param variant
     *            The variant. It might contain the wildcard %
     * @return Corresponding profiles
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public List<Profile> queryProfilesBy(String variant) throws DatabaseException {
        List<Variant> lvariants = new ArrayList<>();

        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = pc
                    .prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE id IN "
                            + "(SELECT id FROM variant WHERE LOWER(variant) LIKE LOWER(?)) ORDER BY id, canonical DESC");
            ps.setString(1, variant);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                lvariants.add(new Variant(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6)));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }

        List<Profile> result = new ArrayList<>();
        // Groups consecutive rows with equal id into one Profile. The inner loop steps back by one
        // on the first different id, so the outer i++ starts the next group there.
        for (int i = 0; i < lvariants.size(); i++) {
            Variant v = lvariants.get(i);
            List<Variant> lv = new ArrayList<>();
            lv.add(v);
            while (i + 1 < lvariants.size()) {
                i = i + 1;
                Variant vb = lvariants.get(i);
                if (vb.getId() != v.getId()) {
                    i = i - 1;
                    break;
                }
                lv.add(vb);
            }
            result.add(new Profile(lv));
        }

        return result;
    }

    /**
     * Query variants by given string.
     * 
     * @param variant
     *            Variant to search. It might contain the wildcard %
     * @return The corresponding variants.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public List<Variant> queryVariantsBy(String variant) throws DatabaseException {
        List<Variant> result = new ArrayList<>();

        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = pc.prepareStatement(
                    "SELECT key, id, type, source, variant, languages FROM variant " + "WHERE LOWER(variant) LIKE LOWER(?)");
            ps.setString(1, variant);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new Variant(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6)));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    /**
     * @param type
     *            Type of variant to search. Can be null.
     * @param variant
     *            Variant to search. It might contain the wildcard %, can be
     *            null.
     * @return Canonical variants that respect given type and variant.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public List<Variant> queryCanonicalVariantsBy(String type, String variant) throws DatabaseException {
        List<Variant> result = new ArrayList<>();

        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant "
                    + "WHERE id IN (SELECT id FROM variant WHERE "
                    + "(? IS NULL OR type = ?) AND "
                    + "(? IS NULL OR variant LIKE ?)) AND canonical = true");

            if (type == null) {
                ps.setNull(1, Types.VARCHAR);
                ps.setNull(2, Types.VARCHAR);
            } else {
                ps.setString(1, type);
                ps.setString(2, type);
            }
            if (variant == null) {
                ps.setNull(3, Types.VARCHAR);
                ps.setNull(4, Types.VARCHAR);
            } else {
                ps.setString(3, variant);
                ps.setString(4, variant);
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new Variant(rs.getLong(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6)));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    /**
     * Adds the given variant to a new established profile.
     * 
     * @param v
     *            The variant. Cannot be null, internal id field has to be equal
     *            to -1.
     * @return The variant, with its actual (set) id and key field.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public Variant addProfile(Variant v) throws DatabaseException {
        long[] r = addProfile(v.getType(), v.getSource(), v.getVariant(), v.getLanguages());
        return new Variant(r[0], (int) r[1], v.getType(), v.getSource(), v.getVariant(), v.getLanguages());
    }

    /**
     * Creates new profile.
     * 
     * @param type
     *            Type of entities this profile represents.
     * @param source
     *            Origin of variant.
     * @param variant
     *            The variant. Cannot be null.
     * @param languages
     *            Optional string of languages, separated by whitespace (can be
     *            null).
     * @return Long array containing as first element the key of the variant
     *         added and as second element the new created profile id.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public long[] addProfile(String type, String source, String variant, String languages) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            // Sequence values are drawn before the insert, so a failed insert leaves a gap in keys
            // and ids.
            long key = sequenceVariantKeyNextval(pc);
            int id = sequenceVariantIdNextval(pc);

            PreparedStatement ps = pc.prepareStatement("INSERT INTO variant VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setLong(1, key);
            ps.setInt(2, id);
            ps.setString(3, type);
            ps.setString(4, source);
            ps.setString(5, variant);
            if (languages != null) {
                ps.setString(6, languages);
            } else {
                ps.setNull(6, Types.VARCHAR);
            }
            // A variant added through addProfile is always its profile's canonical variant.
            ps.setBoolean(7, true);
            // The signature is computed by the helper, so this also requires init() with a
            // ponderation path.
            ps.setString(8, _sighel.getSignature(variant));
            ps.execute();
            pc.commit();

            return new long[] { key, id };

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Adds the given variant to its profile.
     * 
     * @param v
     *            The variant. Cannot be null, internal id field has to be
     *            different than -1. Even if variant already exist (has same
     *            "id" and "variant") in database.
     * @return The variant, with its actual (set) id and key field.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public Variant addVariant(Variant v) throws DatabaseException {
        long r = addVariant(v.getId(), v.getSource(), v.getVariant(), v.getLanguages());
        return new Variant(r, v.getId(), v.getType(), v.getSource(), v.getVariant(), v.getLanguages());
    }

    /**
     * Adds a variant to an established profile.
     * 
     * @param id
     *            Id of profile.
     * @param source
     *            Origin of variant.
     * @param variant
     *            The variant. Cannot be null.
     * @param languages
     *            Optional string of languages, separated by whitespace (can be
     *            null).
     * @return The key of the added variant.
     * @throws DatabaseException
     *             Thrown in case of error or if the profile doesn't exist.
     */
    public long addVariant(int id, String source, String variant, String languages) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            // retrieves the type of given profile
            String type = null;
            // The type is taken from the profile itself, preferring its canonical row. The absence
            // of any row is how a missing profile is detected.
            PreparedStatement ps = pc
                    .prepareStatement("SELECT type FROM variant WHERE id = ? ORDER BY canonical DESC");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                type = rs.getString(1);
            }
            rs.close();
            if (type == null) {
                throw new DatabaseException(
                        "cannot addVariant(" + variant + ") to profile id [" + id + "] because profile doesn't exist");
            }

            long key = sequenceVariantKeyNextval(pc);

            // Adds the variant
            ps = pc.prepareStatement("INSERT INTO variant VALUES(?, ?, ?, ?, ?, ?, false, ?)");
            ps.setLong(1, key);
            ps.setInt(2, id);
            ps.setString(3, type);
            ps.setString(4, source);
            ps.setString(5, variant);
            if (languages != null) {
                ps.setString(6, languages);
            } else {
                ps.setNull(6, Types.VARCHAR);
            }
            ps.setString(7, _sighel.getSignature(variant));
            ps.execute();
            pc.commit();

            return key;

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Changes the id of a profile. If the target profile already exists, the
     * variants are moved into it.
     * 
     * @param id
     *            Current profile id.
     * @param tid
     *            New profile id.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void updateProfileId(int id, int tid) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            // Checks whether target profile id already exists
            boolean b = false;
            // DUAL yields a row only when the target id is already used, so rs.next() doubles as
            // the existence test.
            PreparedStatement ps = pc.prepareStatement("SELECT * FROM DUAL WHERE EXISTS "
                    + "(SELECT * FROM variant WHERE id = ?)");
            ps.setInt(1, tid);
            ResultSet rs = ps.executeQuery();
            b = rs.next();
            rs.close();
            if (!b) {
                // If the target id is free, the whole profile is renamed and keeps its canonical
                // variant and type.
                ps = pc.prepareStatement("UPDATE variant SET id = ? WHERE id = ?");
                ps.setInt(1, tid);
                ps.setInt(2, id);
                ps.execute();
            } else {
                // If the target exists, the moved variants become non-canonical members and take
                // on the target's type.
                updateVariantsProfile(pc, id, tid);
            }

            pc.commit();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Changes the type of a profile.
     * 
     * @param id
     *            Id of the profile.
     * @param type
     *            New type of the profile.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void updateProfileType(int id, String type) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            updateProfileType(pc, id, type);
            pc.commit();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Internal implementation of updateProfileType.
     * 
     * @param pc
     *            Open and globally managed pooled connection.
     * @param id
     *            Id of the profile.
     * @param type
     *            New type of the profile.
     * @throws SQLException
     *             Thrown in case of error.
     * @see #updateProfileType(int, String)
     */
    private void updateProfileType(PooledConnection pc, int id, String type) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET type = ? WHERE id = ?");
        ps.setString(1, type);
        ps.setInt(2, id);
        ps.execute();
    }

    /**
     * Changes the source of a variant.
     * 
     * @param key
     *            The key of the variant.
     * @param source
     *            The new source of the variant.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void updateVariantSource(long key, String source) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            updateVariantSource(pc, key, source);

            pc.commit();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Internal implementation of updateVariantSource.
     * 
     * @param pc
     *            Open and globally managed pooled connection.
     * @param key
     *            The key of the variant.
     * @param source
     *            The new source of the variant.
     * @throws SQLException
     *             Thrown in case of error.
     */
    private void updateVariantSource(PooledConnection pc, long key, String source) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET source = ? WHERE key = ?");
        ps.setString(1, source);
        ps.setLong(2, key);
        ps.execute();
    }

    /**
     * Changes the content of a variant.
     * 
     * @param v
     *            Updated variant.
     * @throws DatabaseException
     *             Thrown in case of error.
     * @throws AssertionError
     *             Thrown in case given variant was not instantiated from the
     *             database.
     */
    public void updateVariant(Variant v) throws DatabaseException {
        if (v.getKey() == -1) {
            throw new AssertionError("updateVariant can be called on a variant instantiated from the database "
                    + "(where _key != -1)");
        }
        if (v.getId() == -1) {
            throw new AssertionError("updateVariant can be called on a variant instantiated from the database "
                    + "(where _id != -1)");
        }
        if (v.getType() == null) {
            throw new AssertionError("updateVariant can be called on a variant instantiated from the database "
                    + "(where _type != null)");
        }

        boolean b = false;
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            // The profile move runs first, so a type change that follows applies to the new
            // profile id. Every change shares one commit and is sent only if something changed.
            if (v.wasIdChanged()) {
                updateVariantProfile(pc, v.getKey(), v.getId());
                b = true;
            }
            if (v.wasTypeChanged()) {
                // The type is profile-wide, so changing it here retypes every variant with the
                // same id.
                updateProfileType(pc, v.getId(), v.getType());
                b = true;
            }
            if (v.wasSourceChanged()) {
                updateVariantSource(pc, v.getKey(), v.getSource());
                b = true;
            }
            if (v.wasVariantChanged()) {
                updateVariantVariant(pc, v.getKey(), v.getVariant());
                b = true;
            }
            if (v.wasLanguageChanged()) {
                updateVariantLanguages(pc, v.getKey(), v.getLanguages());
                b = true;
            }

            if (b) {
                pc.commit();
            }

        } catch (SQLException sqlex) {
            if (pc != null) {
                try {
                    pc.getConnection().rollback();
                } catch (SQLException rbex) {
                    LOGGER.warn("cannot rollback updateVariant()", rbex);
                }
            }
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Forcibly change the profile from which these variants belong.
     * 
     * @param id
     *            Current profile of variants.
     * @param tid
     *            New profile id.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void updateVariantsProfile(int id, int tid) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            updateVariantsProfile(pc, id, tid);
            pc.commit();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Internal implementation of updateVariantsProfile.
     * 
     * @param pc
     *            Open and globally managed pooled connection.
     * @param id
     *            Current profile of variants.
     * @param tid
     *            New profile id.
     * @throws SQLException
     *             Thrown in case of error.
     */
    private void updateVariantsProfile(PooledConnection pc, int id, int tid) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET id = ?, "
                + "type = (SELECT type FROM VARIANT where id = ? AND canonical = true), canonical = false WHERE id = ?");
        ps.setInt(1, tid);
        ps.setInt(2, tid);
        ps.setInt(3, id);
        ps.execute();
    }

    /**
     * Forcibly change the profile from which this variant belongs.
     * 
     * @param key
     *            The variant.
     * @param tid
     *            New profile id.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void updateVariantProfile(long key, int tid) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            updateVariantProfile(pc, key, tid);
            pc.commit();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Internal implementation of updateVariantProfile.
     * 
     * @param pc
     *            Open and globally managed pooled connection.
     * @param key
     *            The variant.
     * @param tid
     *            New profile id.
     * @throws SQLException
     *             Thrown in case of error.
     */
    private void updateVariantProfile(PooledConnection pc, long key, int tid) throws SQLException {
        // if given variant is currently canonical: changes canonical
        // variant of given variant profile
        updateProfileCanonicalVariantForVariant(pc, key);

        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET id = ?, "
                + "type = (SELECT type FROM VARIANT where id = ? AND canonical = true), canonical = false WHERE key = ?");
        ps.setInt(1, tid);
        ps.setInt(2, tid);
        ps.setLong(3, key);
        ps.execute();
    }

    /**
     * Changes the languages list of a variant.
     * 
     * @param key
     *            Variant key.
     * @param languages
     *            New languages list. Can be null.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void updateVariantLanguages(long key, String languages) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            updateVariantLanguages(pc, key, languages);
            pc.commit();
            
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Changes the variant text (and its signature) of a variant.
     * 
     * @param pc
     *            Open and globally managed pooled connection.
     * @param key
     *            Variant key.
     * @param variant
     *            New variant. Cannot be null.
     * @throws SQLException
     *             Thrown in case of error.
     */
    private void updateVariantVariant(PooledConnection pc, long key, String variant) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET variant = ?, signature = ? WHERE key = ?");
        ps.setString(1, variant);
        // The signature is recomputed together with the text so signature lookups stay consistent.
        ps.setString(2, _sighel.getSignature(variant));
        ps.setLong(3, key);
        ps.execute();
    }

    /**
     * Internal implementation of updateVariantLanguages.
     * 
     * @param pc
     *            Open and globally managed pooled connection.
     * @param key
     *            Variant key.
     * @param languages
     *            New languages. Can be null.
     * @throws SQLException
     *             Thrown in case of error.
     */
    private void updateVariantLanguages(PooledConnection pc, long key, String languages) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET languages = ? WHERE key = ?");
        if (languages != null) {
            ps.setString(1, languages);

        } else {
            ps.setNull(1, Types.VARCHAR);
        }
        ps.setLong(2, key);
        ps.execute();
    }

    /**
     * Change the canonical variants for the profiles from which given variant
     * belongs.
     * 
     * @param key
     *            The variant.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void updateVariantCanonical(long key) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            // Sets canonical true only on the given key and false on every other row of its
            // profile, in a single statement.
            PreparedStatement ps = pc.prepareStatement("UPDATE variant SET canonical = (key = ?) WHERE id = "
                    + "(SELECT id FROM variant WHERE key = ?)");
            ps.setLong(1, key);
            ps.setLong(2, key);
            ps.execute();

            pc.commit();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Deletes a profile (sets it as deleted).
     * 
     * @param p
     *            The profile. Cannot be null.
     * @throws DatabaseException
     *             Thrown if deletion of variants had failed.
     * @see VariantDatabase#deleteVariant(Variant)
     */
    public void deleteProfile(Profile p) throws DatabaseException {
        deleteProfile(p.getId());
    }

    /**
     * Marks all variants belonging to given profile as deleted.
     * 
     * @param id
     *            The profile id.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void deleteProfile(int id) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            // This is a soft delete: rows stay, and languages is overwritten with "-u,", the mark
            // that Variant.isInvalid() reads.
            pc.getConnection().createStatement().execute("UPDATE variant SET languages = '-u,' WHERE id = " + id);
            pc.commit();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Deletes a variant (sets it as deleted).
     * 
     * @param v
     *            The variant. Cannot be null.
     * @throws DatabaseException
     *             Thrown if deletion of variant had failed.
     */
    public void deleteVariant(Variant v) throws DatabaseException {
        deleteVariant(v.getKey());
    }

    /**
     * Deletes a variant (sets it as deleted).
     * 
     * @param key
     *            Variant key.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void deleteVariant(long key) throws DatabaseException {
        updateVariantLanguages(key, "-u,");
    }

    /**
     * Removes a profile (and all its variants) permanently from the database.
     * 
     * @param p
     *            The profile. Cannot be null.
     * @throws DatabaseException
     *             Thrown in case of error.
     * @see VariantDatabase#removeVariant(Variant)
     */
    public void removeProfile(Profile p) throws DatabaseException {
        removeProfile(p.getId());
    }

    /**
     * Removes a profile (and all its variants) permanently from the database.
     * 
     * @param id
     *            The profile id.
     * @throws DatabaseException
     *             Thrown in case of error.
     * @see #removeVariant(Variant)
     */
    public void removeProfile(int id) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            pc.getConnection().createStatement().execute("DELETE FROM variant WHERE id = " + id);
            pc.commit();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * Removes a variant permanently from the database.
     * 
     * @param v
     *            The variant. Cannot be null.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void removeVariant(Variant v) throws DatabaseException {
        removeVariant(v.getKey());
    }

    /**
     * Removes the variant permanently from the database.
     * 
     * @param key
     *            Given variant key.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void removeVariant(long key) throws DatabaseException {
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();
            // If the removed variant was canonical, another variant of its profile is promoted
            // first, in the same transaction as the delete.
            updateProfileCanonicalVariantForVariant(pc, key);
            pc.getConnection().createStatement().execute("DELETE FROM variant WHERE key = " + key);
            pc.commit();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * @return All known profile types.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    @Override
    public List<Type> getTypes() throws DatabaseException {
        List<Type> result = new ArrayList<>();

        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            ResultSet rs = pc.getConnection().createStatement().executeQuery("SELECT id, description, normalizing FROM types");
            while (rs.next()) {
                // charAt(0) assumes a non-empty normalizing value. An empty string would throw.
                result.add(new Type(rs.getString(1), rs.getString(2), rs.getString(3).charAt(0)));
            }
            rs.close();

        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    /**
     * Executes a SQL statement.
     * 
     * @param sql
     *            The statement.
     * @return Result of execution.
     */
    public List<String[]> execute(String sql) {
        List<String[]> result = new ArrayList<>();
        PooledConnection pc = null;
        try {
            pc = _connectionpool.acquireConnection();

            String ssql = sql.toLowerCase().trim();
            // Commit and rollback are matched case-insensitively after trimming. Any other text
            // runs as given on a pooled connection with autocommit off, so its changes need a
            // later "commit".
            if ("commit".equals(ssql)) {
                pc.commit();
                result.add(new String[] { "commit done" });

            } else if ("rollback".equals(ssql)) {
                pc.getConnection().rollback();
                result.add(new String[] { "rollback done" });

            } else if (ssql.startsWith("select")) {
                ResultSet rs = pc.getConnection().createStatement().executeQuery(sql);
                ResultSetMetaData rsmd = rs.getMetaData();
                String[] as = new String[rsmd.getColumnCount()];
                for (int i = 0; i < rsmd.getColumnCount(); i++) {
                    as[i] = rsmd.getColumnLabel(i + 1);
                }
                // The first row holds the column labels and the data rows follow.
                result.add(as);
                while (rs.next()) {
                    as = new String[rsmd.getColumnCount()];
                    for (int i = 0; i < rsmd.getColumnCount(); i++) {
                        as[i] = rs.getString(i + 1);
                    }
                    result.add(as);
                }
                rs.close();

            } else {
                Statement sta = pc.getConnection().createStatement();
                sta.execute(sql);
                result.add(new String[] { "done, #" + sta.getUpdateCount() + " update count" });
            }

        } catch (SQLException sqlex) {
            // Errors are returned as result rows, one per message line, instead of being thrown.
            for (String s : sqlex.getMessage().split("\n")) {
                result.add(new String[] { s });
            }
            return result;

        } finally {
            _connectionpool.releaseConnection(pc);
        }
        return result;
    }

    /**
     * If given variant is canonical, sets the canonical flag to another
     * variant of its profile (the first one ordered by languages).
     * 
     * @param pc
     *            Open and globally managed pooled connection.
     * @param key
     *            Variant key id.
     * @throws SQLException
     *             Thrown in case of error.
     */
    private void updateProfileCanonicalVariantForVariant(PooledConnection pc, long key) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET canonical = true WHERE key = " +
                "(SELECT key FROM variant WHERE id = " +
                "(SELECT id FROM variant WHERE key = ? AND canonical = true) " +
                "AND canonical = false ORDER BY languages ASC LIMIT 1)");
        ps.setLong(1, key);
        ps.execute();
    }

    /**
     * @param pc
     *            Open and globally managed pooled connection.
     * @return The next available variant key.
     * @throws SQLException
     *             Thrown in case of error.
     */
    private long sequenceVariantKeyNextval(PooledConnection pc) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("SELECT seqvariantkey.nextval FROM DUAL");
        ResultSet rs = ps.executeQuery();
        rs.next();
        long result = rs.getLong(1);
        rs.close();
        return result;
    }

    /**
     * @param pc
     *            Open and globally managed pooled connection.
     * @return The next available profile id key.
     * @throws SQLException
     *             Thrown in case of error.
     */
    private int sequenceVariantIdNextval(PooledConnection pc) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("SELECT seqvariantid.nextval FROM DUAL");
        ResultSet rs = ps.executeQuery();
        rs.next();
        int result = rs.getInt(1);
        rs.close();
        return result;
    }

    /**
     * Creates a new database, drops existing one if exists.
     * 
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void create() throws DatabaseException {
        try {
            Connection connection = _connectionpool.createConnection();

            connection.createStatement().execute("DROP SEQUENCE IF EXISTS seqvariantkey");
            connection.createStatement().execute("DROP SEQUENCE IF EXISTS seqvariantid");
            connection.createStatement().execute("CREATE SEQUENCE seqvariantkey START WITH 1");
            connection.createStatement().execute("CREATE SEQUENCE seqvariantid START WITH 1");
            connection.createStatement().execute("DROP TABLE IF EXISTS variant");
            // Column order here fixes the positional order of every "INSERT INTO variant VALUES"
            // in this class and in the format-3 export.
            connection.createStatement().execute(
                    "CREATE TABLE variant(" + "key LONG NOT NULL, " + "id INT NOT NULL, " + "type CHAR(6) NOT NULL, "
                            + "source CHAR(1) NOT NULL, " + "variant VARCHAR(255) NOT NULL, "
                            + "languages VARCHAR(255), " + "canonical BOOLEAN NOT NULL, " + "signature VARCHAR(255))");
            connection.createStatement().execute("CREATE PRIMARY KEY ON variant(key)");
            connection.createStatement().execute("CREATE INDEX ixvariantid ON variant(id)");
            connection.createStatement().execute("CREATE INDEX ixvariantvariant ON variant(variant)");
            connection.createStatement().execute("CREATE INDEX ixvariantsignature ON variant(signature)");

            // The types table is only probed, so an existing table and its contents survive
            // create(). The failing query is what triggers the creation.
            try {
                connection.createStatement().executeQuery("SELECT id FROM types");

            } catch (SQLException sqlex) {
                // creates types table and populates it
                connection.createStatement().execute("CREATE TABLE types("
                        + "id CHAR(6) NOT NULL, "
                        + "description VARCHAR(255) NOT NULL, "
                        + "normalizing CHAR(1) NOT NULL)");
                connection.createStatement().execute("CREATE PRIMARY KEY ON types(id)");
                connection.createStatement().execute("INSERT INTO types VALUES('p','person','d')");
                connection.createStatement().execute("INSERT INTO types VALUES('o','organization','d')");
                connection.createStatement().execute("INSERT INTO types VALUES('t','toponym','m')");
                connection.createStatement().execute("INSERT INTO types VALUES('u','unknown-unused','d')");
            }

            connection.commit();
            connection.close();

        } catch (SQLException sqlex) {
            LOGGER.warn("cannot init()");
            throw new DatabaseException(sqlex);
        }
    }

    /**
     * Imports database from a tab separated file into a database.
     * 
     * @param file
     *            The tab separated file to read.
     * @param flag
     *            The file format identifier (semantic format). Includes several
     *            formats.
     *            The files have different number of columns and columns of
     *            different type.
     *            Hence, 'flag' has to be specified in order to set the
     *            database in the right operation mode.
     * @param notify
     *            Notification system for user interface.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void imp(File file, int flag, ProcedureNotify notify) throws DatabaseException {
        try {
            notify.notify("import file [" + file.getAbsolutePath() + "] according to plan [" + flag + "]", null);
            notify.notify("inspect target database...", null);

            Connection connection = null;
            try {
                connection = _connectionpool.createConnection();

                // inspect target database to load existing and legal
                // profile types
                List<String> ltype = new ArrayList<>();
                ResultSet rs = connection.createStatement().executeQuery("SELECT id FROM types");
                while (rs.next()) {
                    ltype.add(rs.getString(1));
                }
                rs.close();
                String[] atype = ltype.toArray(new String[0]);
                Arrays.sort(atype);
                notify.notify("types table has " + ltype + " types", 0.05);

                // turn off logging
                connection.createStatement().execute("SET LOG 0");
                connection.createStatement().execute("SET UNDO_LOG 0");
                connection.createStatement().execute("SET LOCK_MODE 0");

                switch (flag) {
                // ///////////////////////////////////////////////////
                // simple format or simple with keys format
                // ///////////////////////////////////////////////////
                case 1:
                case 2:
                    notify.notify("re-create target database...", null);
                    // create() opens its own connection to drop and re-create the tables and
                    // sequences, then commits. Every existing variant is lost before a single line
                    // is read.
                    create();
                    notify.notify(null, 0.1);

                    boolean preserveids = (flag == 2);
                    imp12(file, connection, atype, preserveids, notify);
                    break;

                // ///////////////////////////////////////////////////
                // asa format
                // ///////////////////////////////////////////////////
                case 3:
                    notify.notify("re-create target database...", null);
                    create();
                    notify.notify(null, 0.1);
                    imp3(file, connection, notify);
                    break;

                default:
                    // An unsupported flag fails before create() runs, so the database is left
                    // untouched.
                    throw new AssertionError("imp() for flag [" + flag + "] is not supported");
                }

                // prints last creation infos
                rs = connection.createStatement().executeQuery("SELECT count(*) FROM variant");
                rs.next();
                notify.notify("now variant table has #[" + rs.getInt(1) + "] variants", null);
                rs.close();
                // currval reflects the sequences as advanced during this import on this
                // connection.
                rs = connection.createStatement().executeQuery("SELECT seqvariantkey.currval FROM DUAL");
                rs.next();
                notify.notify("now sequence key current value is #[" + rs.getInt(1) + "]", null);
                rs.close();
                // The id's current value is read from the schema: H2 1.4.200 defines currval only
                // after a nextval in the same session, and an import that keeps the ids (format 2)
                // draws none from seqvariantid.
                rs = connection.createStatement().executeQuery(
                        "SELECT CURRENT_VALUE FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_NAME = 'SEQVARIANTID'");
                rs.next();
                notify.notify("now sequence id current value is #[" + rs.getInt(1) + "]", 1.0);
                rs.close();

            } finally {
                if (connection != null) {
                    connection.createStatement().execute("SET LOG 2");
                    connection.createStatement().execute("SET UNDO_LOG 1");
                    connection.createStatement().execute("SET LOCK_MODE 3");
                    connection.close();
                }
            }

        } catch (IOException ioex) {
            throw new DatabaseException("cannot imp() from [" + file + "]", ioex);

        } catch (SQLException sqlex) {
            throw new DatabaseException("cannot imp() from [" + file + "]", sqlex);
        }
    }

    /**
     * Simple format or also with keys format implementation.
     * 
     * @param file
     *            The tab separated file to read.
     * @param connection
     *            Open connection.
     * @param atype
     *            All known type identifiers. Must be sorted.
     * @param preserveids
     *            Set to true if ids shall be read from the file.
     * @param notify
     *            Notification system for user interface.
     * @throws IOException
     *             Thrown in case of error reading file.
     * @throws SQLException
     *             Thrown in case of error exporting to database.
     */
    private void imp12(File file, Connection connection, String[] atype, boolean preserveids, ProcedureNotify notify)
            throws IOException, SQLException {
        PreparedStatement pskn = connection.prepareStatement("SELECT seqvariantkey.nextval FROM DUAL");
        PreparedStatement psin = connection.prepareStatement("SELECT seqvariantid.nextval FROM DUAL");
        PreparedStatement psiv = connection.prepareStatement("INSERT INTO variant VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

        int lineseparatorlength = System.getProperty("line.separator").length();
        long fsize = file.length();
        long live = 0;
        int line = 0;
        int cinsert = 0;
        int vid = -1;
        int hid = -1;
        int lid = -1;
        Set<Integer> scanonical = new HashSet<>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String stream = null;
            while ((stream = br.readLine()) != null) {
                line += 1;

                String[] astream = stream.split("\t", -1);
                // Accepted lines have 5 or 6 columns. Column 0 is read by neither import path. The
                // -1 split limit keeps trailing empty columns, so an empty languages column still
                // counts.
                if (astream.length < 5 || astream.length > 6) {
                    notify.notify(
                            "file line #[" + line + "] ignored, wrong number of columns ([" + astream.length + "])",
                            null);
                    continue;
                }

                // ///////////////////////////////////////////////////////
                // gets fields from tab separated file
                // ///////////////////////////////////////////////////////
                String sid = astream[1];
                String stype = astream[2].toLowerCase();
                String ssource = astream[3].toLowerCase();
                String svariant = astream[4];
                String slanguages = null;
                if (astream.length > 5) {
                    slanguages = astream[5].toLowerCase();
                    // An empty languages column is stored as SQL NULL, not as an empty string.
                    if ("".equals(slanguages)) {
                        slanguages = null;
                    }
                }

                // ///////////////////////////////////////////////////////
                // checks fields
                // ///////////////////////////////////////////////////////
                int pid = -1;
                try {
                    pid = Integer.valueOf(sid);

                } catch (NumberFormatException nfex) {
                    notify.notify("file line #[" + line + "] ignored, cannot parse id [" + sid + "]", null);
                    continue;
                }
                // binarySearch is only valid because atype was sorted by the caller. The type is
                // lower-cased first, so the types table must hold lower-case ids for a match.
                if (Arrays.binarySearch(atype, stype) < 0) {
                    notify.notify("file line #[" + line + "] ignored, type [" + stype + "] is unknown", null);
                    continue;
                }

                // ///////////////////////////////////////////////////////
                // retrieves the variant key and profile id
                // ///////////////////////////////////////////////////////
                ResultSet rs = pskn.executeQuery();
                rs.next();
                long ke = rs.getLong(1);
                rs.close();

                if (preserveids) {
                    vid = pid;
                    // Tracks the largest id read from the file, so the id sequence can be
                    // restarted past it after the load. It stays -1 when no line is accepted.
                    hid = Math.max(hid, pid);

                } else {
                    // New profile ids are drawn only when the file's id changes from the previous
                    // line. Rows of one profile must therefore be contiguous; file ids 5,5,7,5
                    // produce three profiles, not two.
                    if (pid != lid) {
                        lid = pid;
                        rs = psin.executeQuery();
                        rs.next();
                        vid = rs.getInt(1);
                        rs.close();
                    }
                }

                // The first row seen for a profile id is its canonical variant. The id is added to
                // scanonical only after the insert, so later rows with the same id are
                // non-canonical even when they are not adjacent in the file.
                boolean canonical = !scanonical.contains(vid);

                // ///////////////////////////////////////////////////////
                // inserts into target database
                // ///////////////////////////////////////////////////////
                psiv.setLong(1, ke);
                psiv.setInt(2, vid);
                psiv.setString(3, stype);
                psiv.setString(4, ssource);
                psiv.setString(5, svariant);
                if (slanguages == null) {
                    psiv.setNull(6, Types.VARCHAR);

                } else {
                    psiv.setString(6, slanguages);
                }
                psiv.setBoolean(7, canonical);
                psiv.setString(8, _sighel.getSignature(svariant));
                psiv.execute();
                cinsert += 1;
                scanonical.add(vid);

                // Progress is estimated from character counts plus the platform separator length
                // against the file's byte size. It is only approximate for multi-byte UTF-8 text
                // or files with other line endings. The 0.1 to 0.9 band leaves room for the steps
                // before and after.
                live += (stream.length() + lineseparatorlength);
                notify.notify(null, 0.1 + (double) live / fsize * 0.8);
            }

        } finally {
            if (br != null) {
                br.close();
            }
        }

        pskn.close();
        psin.close();
        psiv.close();

        notify.notify("import done for #[" + cinsert + "] new variants", 0.93);

        if (preserveids) {//update the sequence for the ids
            // With preserved ids the sequence was never advanced, so it is moved past the highest
            // imported id. Example: ids up to 41 restart it at 42. With no accepted line, hid + 1
            // restarts it at 0.
            connection.createStatement().execute("ALTER SEQUENCE seqvariantid RESTART WITH " + (hid + 1));
        }
        connection.commit();
        notify.notify("database commit done", 0.96);
    }

    /**
     * ASA format implementation.
     * 
     * @param file
     *            The tab separated file to read.
     * @param connection
     *            Open connection.
     * @param notify
     *            Notification system for user interface.
     * @throws IOException
     *             Thrown in case of error reading file.
     * @throws SQLException
     *             Thrown in case of error exporting to database.
     */
    private void imp3(File file, Connection connection, ProcedureNotify notify) throws IOException, SQLException {
        PreparedStatement pskn = connection.prepareStatement("SELECT seqvariantkey.nextval FROM DUAL");
        PreparedStatement psin = connection.prepareStatement("SELECT seqvariantid.nextval FROM DUAL");
        PreparedStatement psiv = connection.prepareStatement("INSERT INTO variant VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

        int lineseparatorlength = System.getProperty("line.separator").length();
        long fsize = file.length();
        long live = 0;
        int line = 0;
        int cinsert = 0;
        Object[] vheader = null;
        Set<String> stypes = new HashSet<>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String stream = null;
            while ((stream = br.readLine()) != null) {
                line += 1;

                String[] astream = stream.split("\t", -1);
                if (astream.length < 2) {
                    notify.notify(
                            "file line #[" + line + "] ignored, wrong number of columns ([" + astream.length + "])",
                            null);
                    continue;
                }

                // ///////////////////////////////////////////////////////
                // gets fields from tab separated file
                // ///////////////////////////////////////////////////////
                String svariant = null;
                boolean bcanonical = false;
                // A line that does not start with a tab opens a new profile: column 0 is the
                // variant and column 1 its type. Every following tab-led line adds a non-canonical
                // variant from column 1 to that profile.
                if (!stream.startsWith("\t")) {
                    svariant = astream[0];
                    String stype = astream[1];
                    bcanonical = true;
                    stypes.add(stype);

                    // ///////////////////////////////////////////////////
                    // retrieves a new profile id for this profile
                    // ///////////////////////////////////////////////////
                    ResultSet rs = psin.executeQuery();
                    rs.next();
                    // The slots hold the profile id (Integer), the type (String) and the profile's
                    // first variant text. That text starts as null and is filled in just below.
                    vheader = new Object[] { rs.getInt(1), stype, null };
                    rs.close();

                } else {
                    svariant = astream[1];
                }
                // Header lines have vheader[2] still null here, so they never skip. A continuation
                // line that repeats the header's text is dropped to avoid storing the canonical
                // variant twice. A continuation line before any header throws a
                // NullPointerException, because vheader is still null.
                if (svariant.equals(vheader[2])) {
                    continue;
                }
                // The first variant of each profile becomes its reference text for the duplicate
                // check above. Only a header line reaches this with a null slot.
                if (vheader[2] == null) {
                    vheader[2] = svariant;
                }

                // ///////////////////////////////////////////////////////
                // retrieves a new key for this variant
                // ///////////////////////////////////////////////////////
                ResultSet rs = pskn.executeQuery();
                rs.next();
                long ke = rs.getLong(1);
                rs.close();

                // ///////////////////////////////////////////////////////
                // inserts into target database
                // ///////////////////////////////////////////////////////
                psiv.setLong(1, ke);
                psiv.setInt(2, (Integer) vheader[0]);
                psiv.setString(3, (String) vheader[1]);
                // Every variant loaded from this format gets source "h" and no languages.
                psiv.setString(4, "h");
                psiv.setString(5, svariant);
                psiv.setNull(6, Types.VARCHAR);
                psiv.setBoolean(7, bcanonical);
                psiv.setString(8, _sighel.getSignature(svariant));
                psiv.execute();
                cinsert += 1;

                live += (stream.length() + lineseparatorlength);
                notify.notify(null, 0.1 + (double) live / fsize * 0.8);
            }

        } finally {
            if (br != null) {
                br.close();
            }
        }

        pskn.close();
        psin.close();
        psiv.close();

        notify.notify("import done for #[" + cinsert + "] new variants", 0.93);

        // dynamically populates types table
        connection.createStatement().execute("DELETE FROM types");
        PreparedStatement psit = connection.prepareStatement("INSERT INTO types VALUES(?, ?, ?)");
        for (String type : stypes) {
            psit.setString(1, type);
            psit.setString(2, type);
            psit.setString(3, "d");
            psit.execute();
        }
        psit.close();
        notify.notify("import done for #[" + stypes.size() + "] types", 0.94);

        connection.commit();
        notify.notify("database commit done", 0.96);
    }

    /**
     * Templates for exporting data.
     */
    private interface ExportPlan {

        /**
         * @return SQL command to execute.
         */
        String getSql();

        /**
         * @param rs
         *            ResultSet containing the line to export.
         * @return String value of a ResultSet line.
         * @throws SQLException
         *             Thrown in case of error.
         */
        String asString(ResultSet rs) throws SQLException;
    }

    /**
     * Exports the entire contents of the database into a file
     * according to specified flag.
     * 
     * @param file
     *            The file to write.
     * @param flag
     *            The file format identifier (semantic format). Includes several
     *            formats.
     *            The files could have different number of columns and columns
     *            of
     *            different type.
     * @throws DatabaseException
     *             Thrown in case of error.
     */
    public void exp(File file, int flag) throws DatabaseException {
        try {
            final String FSEPARATOR = "\t";
            final String FNULL = "";

            ExportPlan expplan = null;
            switch (flag) {
            // ///////////////////////////////////////////////////
            // simple format or simple with keys format
            // ///////////////////////////////////////////////////
            case 1:
                expplan = new ExportPlan() {
                    @Override
                    public String getSql() {
                        // Format 1 writes the columns that imp() reads for formats 1 and 2, and
                        // canonical rows come first within each id.
                        return "SELECT key, id, type, source, variant, languages "
                                + "FROM variant ORDER BY id ASC, canonical DESC";
                    }

                    @Override
                    public String asString(ResultSet rs) throws SQLException {
                        return rs.getLong(1) + FSEPARATOR + rs.getInt(2) + FSEPARATOR + rs.getString(3) + FSEPARATOR
                                + rs.getString(4) + FSEPARATOR + rs.getString(5) + FSEPARATOR
                                + (rs.getString(6) == null ? FNULL : rs.getString(6));
                    }
                };
                break;

            // ///////////////////////////////////////////////////
            // tab separated format with canonical flag and signature
            // ///////////////////////////////////////////////////
            case 2:
                expplan = new ExportPlan() {
                    @Override
                    public String getSql() {
                        return "SELECT key, id, type, variant, languages, canonical, signature FROM variant";
                    }

                    @Override
                    public String asString(ResultSet rs) throws SQLException {
                        return rs.getLong(1) + FSEPARATOR + rs.getInt(2) + FSEPARATOR + rs.getString(3) + FSEPARATOR
                                + rs.getString(4) + FSEPARATOR + (rs.getString(5) == null ? FNULL : rs.getString(5))
                                + FSEPARATOR + rs.getBoolean(6) + FSEPARATOR + rs.getString(7);
                    }
                };
                break;

            // ///////////////////////////////////////////////////
            // SQL insert statements format
            // ///////////////////////////////////////////////////
            case 3:
                expplan = new ExportPlan() {
                    @Override
                    public String getSql() {
                        return "SELECT key, id, type, source, variant, languages, canonical, signature FROM variant";
                    }

                    @Override
                    public String asString(ResultSet rs) throws SQLException {
                        // One value per column of the variant table, in its order.
                        return "INSERT INTO variant VALUES (" + rs.getLong(1) + "," + rs.getInt(2) + ",'"
                                + rs.getString(3) + "','" + rs.getString(4) + "','"
                                + rs.getString(5).replaceAll("'", "''") + "',"
                                + (rs.getString(6) == null ? "NULL" : "'" + rs.getString(6) + "'") + ","
                                + rs.getBoolean(7) + ","
                                + (rs.getString(8) == null ? "NULL" : "'" + rs.getString(8).replaceAll("'", "''") + "'")
                                + ");";
                    }
                };
                break;

            default:
                throw new AssertionError("exp() for flag [" + flag + "] is not supported");
            }

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

            // The connection, reader and writer are not closed when an exception is thrown midway.
            Connection connection = _connectionpool.createConnection();
            ResultSet rs = connection.createStatement().executeQuery(expplan.getSql());
            while (rs.next()) {
                bw.write(expplan.asString(rs));
                bw.newLine();
            }
            rs.close();
            connection.close();
            bw.close();

        } catch (IOException ioex) {
            throw new DatabaseException("cannot exp() to [" + file + "]", ioex);

        } catch (SQLException sqlex) {
            throw new DatabaseException("cannot exp() to [" + file + "]", sqlex);
        }
    }

    /**
     * Logger.
     */
    private final static Logger LOGGER = LogManager.getLogger(VariantDatabase.class);

    /**
     * Pooled connection.
     */
    private final static class PooledConnection {

        /**
         * Connection.
         */
        private Connection _connection;

        /**
         * Pool of prepared statement.
         */
        private Map<Integer, PreparedStatement> _preparedstatements;

        /**
         * Constructor.
         * 
         * @param connection
         *            The underlying connection.
         * @throws SQLException
         *             Thrown in case of error.
         */
        private PooledConnection(Connection connection) throws SQLException {
            _connection = connection;
            _preparedstatements = new HashMap<>();
        }

        /**
         * Returns a prepared statement.
         * 
         * @param sql
         *            SQL syntax.
         * @return PreparedStatement.
         * @throws SQLException
         *             Thrown in case of error.
         */
        public PreparedStatement prepareStatement(String sql) throws SQLException {
            PreparedStatement result = null;

            // reuses previous prepared statement if exists
            result = _preparedstatements.get(sql.hashCode());
            if (result == null) {
                result = _connection.prepareStatement(sql);
                _preparedstatements.put(sql.hashCode(), result);
            }

            return result;
        }

        /**
         * Closes the connection.
         * 
         * @throws SQLException
         *             Thrown in case of error.
         */
        private void term() throws SQLException {
            for (PreparedStatement ps : _preparedstatements.values()) {
                ps.close();
            }
            _connection.close();
            _connection = null;
        }

        /**
         * @return Connection. Cannot be null.
         */
        private Connection getConnection() {
            return _connection;
        }

        /**
         * Commits database.
         * 
         * @throws SQLException
         *             Thrown in case of error.
         */
        private void commit() throws SQLException {
            _connection.commit();
        }
    }

    /**
     * Connection pool.
     */
    private final static class ConnectionPool {

        /**
         * Database file.
         */
        private String _databasefile;

        /**
         * Pool of connections.
         */
        private List<PooledConnection> _lconnections;

        /**
         * Constructor.
         * 
         * @param databasefile
         *            Database filepath.
         */
        private ConnectionPool(String databasefile) {
            _databasefile = databasefile;
            _lconnections = new ArrayList<>();
        }

        /**
         * Closes the pool and its connections.
         * 
         * @throws SQLException
         *             Thrown in case of error.
         */
        private void term() throws SQLException {
            // Only idle connections are closed. Connections checked out at the time are not in the
            // list.
            for (PooledConnection pc : _lconnections) {
                pc.term();
            }
            _lconnections = null;
            _databasefile = null;
        }

        /**
         * Creates a new connection.
         * 
         * @return The new connection. Returned connection must be closed by the
         *         caller.
         * @throws SQLException
         *             Thrown in case of error.
         */
        private Connection createConnection() throws SQLException {
            // Autocommit is off, so every write needs an explicit commit. Uncommitted changes on a
            // pooled connection carry over to its next user.
            return DriverManager.getConnection("jdbc:h2:file:" + _databasefile
                    + ";" + "AUTOCOMMIT=OFF;LOCK_TIMEOUT=30000"
                    + ";CACHE_SIZE=131072"
                    + ";LOG=1"
                    + ";WRITE_DELAY=90000;",
                    "sa", "");
        }

        /**
         * Creates or returns an available connection from the pool.
         * 
         * @return PooledConnection.
         * @throws SQLException
         *             Thrown in case of error.
         */
        private PooledConnection acquireConnection() throws SQLException {
            PooledConnection result = null;
            // Only the list access is synchronized. Creating a new connection happens outside the
            // lock, so concurrent callers can each open one.
            synchronized (this) {
                if (!_lconnections.isEmpty()) {
                    // Connections are reused in last-in, first-out order. The pool grows to the
                    // peak number of simultaneous users and never shrinks until term().
                    result = _lconnections.remove(_lconnections.size() - 1);
                }
            }
            if (result == null) {
                Connection c = createConnection();
                result = new PooledConnection(c);
            }
            return result;
        }

        /**
         * Frees the given connection to the pool.
         * 
         * @param pc
         *            PooledConnection to give back.
         */
        private void releaseConnection(PooledConnection pc) {
            synchronized (this) {
                // A null pc is passed when acquireConnection failed before assignment. It is not
                // added to the pool.
                if (pc != null) {
                    _lconnections.add(pc);
                }
            }
        }
    }

    /**
     * Interface notification system for user interface.
     */
    public interface ProcedureNotify {

        /**
         * Notifies.
         * 
         * @param message
         *            Message to notify. Optional. Can be null.
         * @param progress
         *            Ratio of progression between 0 and 1. Optional.
         *            Can be null.
         */
        void notify(String message, Double progress);
    }
}
