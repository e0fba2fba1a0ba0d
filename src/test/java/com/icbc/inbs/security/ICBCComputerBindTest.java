/*
 * Tests ICBCComputerBind against strings that ClientBinding builds from known plain parts, with
 * the "bind" entry of the test keystore. JUnit gives each test method a new instance, so each test
 * starts from a fresh bind field. isBindding and getMAC only have something to read after
 * getComputerID has run on the same object, which is why tests call getComputerID first. The
 * provider is registered once, before any test runs.
 */
package com.icbc.inbs.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Security;
import java.util.Base64;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import clientbinding.ClientBinding;
import com.ibm.misc.IBMJCE;

public class ICBCComputerBindTest {

    private static final String KEYSTORE = "src/test/resources/bind.jks";

    private static final String MAC = "00-1A-2B-3C-4D-5E";

    private final ICBCComputerBind bind = new ICBCComputerBind(KEYSTORE, "bind", "changeit".toCharArray());

    @BeforeClass
    public static void registerProvider() {
        // The host's part: IBM's JDK installs IBMJCE.
        Security.addProvider(new IBMJCE());
    }

    private String bd(String data) throws Exception {
        return ClientBinding.bd(KEYSTORE, "bind", "changeit".toCharArray(), data);
    }

    @Test
    public void bindComputerReturnsNameAndNumber() throws Exception {
        Vector data = bind.bindComputer(bd("Zhang San||6222000011112222||k3y"));
        assertEquals("Zhang San", data.get(0));
        assertEquals("6222000011112222", data.get(1));
    }

    @Test
    public void bindComputerRejectsDataWithoutTwoSeparators() throws Exception {
        // The first string has no "||" and the second has only one, so bindComputer must reject
        // both.
        String[] invalid = { "Zhang San 6222000011112222", "Zhang San||6222000011112222" };
        for (int i = 0; i < invalid.length; i++) {
            try {
                bind.bindComputer(bd(invalid[i]));
                fail("accepted " + invalid[i]);
            }
            catch (Exception e) {
                // The exact message is checked, so a test fails if the wording of the exception
                // changes.
                assertEquals("ClientBinding.dll Bd() return bdinfo is invalid!", e.getMessage());
            }
        }
    }

    @Test
    public void getComputerIDThenIsBinddingReadsTheMac() throws Exception {
        // ckbd returns the Base64 of "bindData||PC-0001", and getComputerID gives back the part
        // after the separator.
        assertEquals("PC-0001", bind.getComputerID(ClientBinding.ckbd("PC-0001", "0200", MAC)));
        assertTrue(bind.isBindding("PC-0001", "0200"));
        assertEquals(MAC, bind.getMAC());
    }

    @Test
    public void getComputerIDRejectsInputWithoutSeparator() throws Exception {
        try {
            // This is valid Base64 but holds no "||", so it must fail in the same way as a
            // malformed ckbd string.
            bind.getComputerID(Base64.getEncoder().encodeToString("PC-0001".getBytes()));
            fail("accepted input without '||'");
        }
        catch (Exception e) {
            assertEquals("ClientBinding.dll Ckbd() return ckbdinfo is invalid!", e.getMessage());
        }
    }

    @Test
    public void isBinddingIsFalseWithoutBindingDataOrIds() throws Exception {
        // No getComputerID has run on this instance yet, so there is no binding data to check.
        assertFalse(bind.isBindding("PC-0001", "0200"));
        bind.getComputerID(ClientBinding.ckbd("PC-0001", "0200", MAC));
        assertFalse(bind.isBindding("", "0200"));
        assertFalse(bind.isBindding("PC-0001", ""));
    }

    @Test
    public void isBinddingIsFalseForAnotherCounter() throws Exception {
        // The key is derived from "PC1" + "0200" = "PC10200", which is the same text as "PC10" +
        // "200".
        bind.getComputerID(ClientBinding.ckbd("PC1", "0200", MAC));
        assertFalse(bind.isBindding("PC1", "0300"));
        // Same key as PC1 with 0200, but the data does not begin with 200.
        assertFalse(bind.isBindding("PC10", "200"));
    }
}
