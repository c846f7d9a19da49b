package com.x3.angolotesti.entity;

/**
 * State of the phone's player shared by its parts: whether the song is prepared, and the translation
 * language of its lyrics ("empty" when there is none).
 */
public class ObjectSingleton {

    private static ObjectSingleton instance;

    private boolean prepared;
    private String playerLang;
    private String langCode;

    /**
     * Synchronized so that two threads cannot each create an instance. The instance is created on
     * first use and lives as long as the process.
     */
    public static synchronized ObjectSingleton getInstance() {
        if (instance == null) {
            instance = new ObjectSingleton();
        }
        return instance;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public void setPlayerLang(String playerLang) {
        this.playerLang = playerLang;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }
}
