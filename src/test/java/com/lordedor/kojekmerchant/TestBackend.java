/*
 * start and waitFor are shared by the screen tests. start is called once per test, and the test
 * must stop that server before the next start binds the same port. waitFor stands in for plain
 * sleeping by also turning the main looper, where request callbacks run.
 */
package com.lordedor.kojekmerchant;

import static org.junit.Assert.assertTrue;

import app.ui.Constants;
import backend.BackendServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the backend replacement for one test at an address that stays the same for the whole
 * run, since app.ui.Constants reads the address settings once. For the same reason the image
 * cache directory is one for the whole run: it is emptied for each test.
 */
public final class TestBackend {

    /** One validated merchant (id 1, token "tok1") with menus, two drivers and four orders. */
    public static final String DATA = "{latestVersion:'50',"
            + "merchantCategories:{'4':[{id:'1',name:'Nasi'},{id:'3',name:'Minuman'},{id:'7',name:'Sate'}],'5':[{id:'11',name:'Kue'}]},"
            + "menuCategories:{'4':[{id:'1',name:'Makanan'},{id:'2',name:'Minuman'}],'5':[{id:'11',name:'Kue Basah'}]},"
            + "drivers:[{id:'7',name:'Andi'},{id:'8',name:'Rudi'}],"
            + "merchants:[{id:'1',phone:'081234567890',password:'rahasia1',name:'Warung Uji',type:'4',categories:'1|3',"
            + "address:'Jalan Uji 1',latitude:'-6200000',longitude:'106816666',open:'1',"
            + "hours:['800','2100','800','2100','800','2100','800','2100','800','2100','900','2200','800','2100'],"
            + "menus:[{id:'1',name:'Nasi Goreng',category:'1',description:'Pedas',price:'12500',status:'1'},"
            + "{id:'2',name:'Es Teh',category:'2',description:'Manis',price:'5000',status:'0'}]}],"
            + "orders:[{id:'1001',merchant:'1',date:'2024-05-02 12:30',type:'4',status:'2',user:'Budi',note:'',driver:'7',"
            + "items:[{id:'1',name:'Nasi',qty:'2',price:'12500'},{id:'2',name:'Teh',qty:'1',price:'10000'}]},"
            + "{id:'1003',merchant:'1',date:'2024-05-01 19:10',type:'4',status:'7',user:'Dewi',note:'Tanpa sambal',driver:'8',"
            + "items:[{id:'1',name:'Nasi',qty:'100',price:'12500'}]}]}";

    /** Runs the main looper until the condition holds, five seconds at the most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms each. The closing assertion makes a timeout fail the test
        // instead of letting it go on with stale state.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static BackendServer start(String data) throws Exception {
        String port = System.getProperty("test.backendPort");
        // The first call picks a free port by binding port 0 and closing the socket again. The
        // port is saved as a system property, so every later test in the same JVM reuses it.
        if (port == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = String.valueOf(socket.getLocalPort());
            }
            System.setProperty("test.backendPort", port);
        }
        // The server resolves relative photo paths in the data against this file's folder.
        File file = File.createTempFile("backend", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes("UTF-8"));
        BackendServer server = BackendServer.start(file, Integer.parseInt(port));
        System.setProperty("merchant.server", server.baseUrl());
        System.setProperty("merchant.errorServer", server.errorUrl());
        // Merchants loaded from data start with an empty token, which the server never accepts for
        // session commands. Setting "tok1" lets tests open screens as merchant 1 without signing
        // in.
        server.merchants.get(0).token = "tok1";
        // Only files directly in the folder are deleted; a subfolder that is not empty is left in
        // place.
        File[] cached = new File(Constants.cacheDirectory).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) cached[i].delete();
        return server;
    }
}
