/*
 * Lays out the report as four nested sections, platform, app, hardware and sdk, each a plain class
 * of public fields, most named in snake_case. Fields of primitive type always hold a value, 0 or
 * false when never set. Only Gpu carries logic: a Json.Creator that builds one from a JSONObject.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.util.DeviceInfoProvider;

import org.json.JSONObject;

import java.util.List;

import json.Json;

/**
 * The environment report that JalvibexCore.buildEnvironment fills. A field that may be left
 * unset is of a boxed type.
 */
public class Environment
{
    public Platform platform;
    public App app;
    public Hardware hardware;
    public Sdk sdk;

    public static class Platform
    {
        public String type;
        public String version;
        public String release_name;
        public int disk_free;
        public int disk_total;
        public Integer sd_card_free;
        public Integer sd_card_total;
        public List<String> supported_abis;
        public Memory mem;
        public String locale;
        public LocaleExtendedInfo locale_extended_info;
        /**
         * ExampleLauncher prints this as whether the device is rooted.
         */
        public boolean jailbreak;
    }

    public static class Memory
    {
        public Integer system_total;
        public Integer system_free;
        public int app_total;
    }

    public static class LocaleExtendedInfo
    {
        public List<String> chosen_locales;
        public String display_locale;
        public String format_locale;
    }

    public static class App
    {
        public String package_id;
        public String version;
        public String build;
        public AndroidSdk androidSdk;
        public String installer;
        public boolean debuggable;
        public boolean debugger_attached;
        public Boolean debug;
        public String build_type;
        public String build_flavor;
        public String locale;
        public boolean instant;
        public Boolean mdm_config;
    }

    public static class AndroidSdk
    {
        public int target_sdk_version;
        public Integer min_sdk_version;
    }

    public static class Hardware
    {
        public String model;
        public String manufacturer;
        public Float battery;
        public DeviceInfoProvider.ChargingState charging;
        /**
         * Declared as GeneralNetworkInfo, so it can also hold a CellularNetworkInfo, which extends
         * it.
         */
        public GeneralNetworkInfo network;
        /**
         * CellularNetworkInfo adds carrier, SIM and phone type details to the general network
         * fields.
         */
        public CellularNetworkInfo carrier;
        public String android_id;
        public String device_id;
        public String device_id2;
        public String device_id3;
        public Screen screen;
        public String name;
        public Gpu gpu;
    }

    public static class Screen
    {
        public float width;
        public float height;
        public float scale;
        public float density;
        public int density_dpi;
        public float xdpi;
        public float ydpi;
        public String density_dpi_name;
        public float scaled_density;
    }

    public static class Sdk
    {
        public String version;
        public String build;
        /**
         * Typed Object, so any value fits; ExampleLauncher prints it through string concatenation,
         * which uses its toString.
         */
        public Object options;
    }

    public static class Gpu
    {
        public String vendor;
        public String renderer;
        public String version;

        public static final Json.Creator<Gpu> FROM_JSON_CREATOR = new Json.Creator<Gpu>()
        {
            @Override
            public Gpu fromJson(JSONObject json)
            {
                // Each call builds a new Gpu; the creator itself holds no state and can be shared
                // as a constant.
                Gpu gpu = new Gpu();
                // optString with a null fallback leaves a field null when its key is missing. A
                // JSON object with only vendor therefore gives a Gpu whose renderer and version
                // are null.
                gpu.vendor = json.optString("vendor", null);
                gpu.renderer = json.optString("renderer", null);
                gpu.version = json.optString("version", null);
                return gpu;
            }
        };
    }
}
