package com.torverex.fantamaster.leaguecreation;

import java.util.ArrayList;
import java.util.List;

public class LeagueSettings {

    public enum AgeRange {
        /**
         * The strings are the values stored for each range, empty meaning any age. getName
         * switches on the same strings, so the two must change together. Example: value1825 holds
         * "25" and displays as "18-25".
         */
        all(""), value18("18"), value1825("25"), value2535("35"), value35("50");

        private final String value;

        AgeRange(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            switch(getValue()) {
                case "":
                    return "Qualsiasi";
                case "18":
                    return "< 18";
                case "25":
                    return "18-25";
                case "35":
                    return "25-35";
                case "50":
                    return "> 35";
            }
            return "";
        }

    }

    public enum LeagueField {
        leagueName, teamName, startDay, credits, password, notes
    }

    private String leagueName = null;
    public String getLeagueName() { return leagueName; }
    /**
     * The *Valid flags store the negation of isFieldValid, and only the setters refresh them.
     * Before the first set they read false whatever the field holds.
     */
    public void setLeagueName(String value) { leagueName = value; leagueNameValid = ! isFieldValid(LeagueField.leagueName); }

    private String notes = null;
    public String getNotes() { return notes; }
    public void setNotes(String value) { notes = value; notesValid = ! isFieldValid(LeagueField.notes); }

    private String teamName = null;
    public String getTeamName() { return teamName; }
    public void setTeamName(String value) { teamName = value; teamNameValid = ! isFieldValid(LeagueField.teamName); }

    private int substitutionsLimit = 3;
    public int getSubstitutionsLimit() { return substitutionsLimit; }
    public void setSubstitutionsLimit(int value) { substitutionsLimit = value; }

    private int maxTeamsPerUser = 3;
    public int getMaxTeamsPerUser() { return maxTeamsPerUser; }
    public void setMaxTeamsPerUser(int value) { maxTeamsPerUser = value; }

    private boolean privateLeague = false;
    public boolean isPrivateLeague() { return privateLeague; }
    public void setPrivateLeague(boolean value) { privateLeague = value; }

    private boolean autoRenew = false;
    public boolean isAutoRenew() { return autoRenew; }
    public void setAutoRenew(boolean value) { autoRenew = value; }

    private boolean noPassword = false;
    public boolean isNoPassword() { return noPassword; }
    public void setNoPassword(boolean value) { noPassword = value;
        // Choosing no password drops any password and clears its flag. Turning it off again does
        // not bring the old password back.
        if (value==true) {
            password = null;
            passwordValid = false;
        }
    }

    private String password = null;
    public String getPassword() { return password; }
    public void setPassword(String value) { password = value; passwordValid = ! isFieldValid(LeagueField.password); }

    private boolean open = true;
    public boolean isOpen() { return open; }
    public void setOpen(boolean value) { open = value; }

    private int maxPlayers = 1;
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int value) { this.maxPlayers = value; }

    private int teamSize = 4;
    public int getTeamSize() { return teamSize; }
    public void setTeamSize(int teamSize) { this.teamSize = teamSize; }


    private boolean fantamasterMode = true;
    public boolean isFantamasterMode() {
        return fantamasterMode;
    }
    public String getRules() {
        return fantamasterMode ? "fantamaster" : "classic";
    }
    public void setFantamasterMode(boolean value) {
        fantamasterMode = value;
    }

    private boolean customSources = false;
    private boolean useDefaultSources = false;
    private boolean useCorriere = true;
    private boolean useFantagazzetta = false;
    private boolean useGazzetta = false;
    private boolean useSocial = false;

    public boolean isUseSocial() {
        return useSocial;
    }

    public boolean isUseCorriere() {
        return useCorriere;
    }

    public boolean isUseFantagazzetta() {
        return useFantagazzetta;
    }

    public boolean isUseGazzetta() {
        return useGazzetta;
    }

    public boolean isUseDefaultSources() {
        return useDefaultSources;
    }

    public boolean isCustomSources() {
        return customSources;
    }

    /**
     * Default sources mean Corriere only and switch custom sources off. Turning the default off
     * changes nothing else.
     */
    private void applyDefaultSources() {
        if (useDefaultSources) {
            customSources = false;
            useCorriere = true;
            useFantagazzetta = false;
            useGazzetta = false;
            useSocial = false;
        }
    }

    /**
     * Only enabling custom sources affects the default flag; disabling them leaves it as it was.
     */
    private void clearDefaultSources() {
        if (customSources) {
            useDefaultSources = false;
        }
    }

    public void setUseDefaultSources(boolean value) {
        useDefaultSources = value;
        applyDefaultSources();
    }

    public void setCustomSources(boolean value) {
        customSources = value;
        clearDefaultSources();
    }

    /**
     * The parameter order is Corriere, Gazzetta, Fantagazzetta, social, which differs from the
     * output order of getSources. Any source besides Corriere ends default mode, while Corriere
     * alone leaves the default flag unchanged.
     */
    public void setSources(boolean corriere, boolean gazzetta, boolean fantagazzetta, boolean social) {
        try {
            this.useCorriere = corriere;
            this.useGazzetta = gazzetta;
            this.useFantagazzetta = fantagazzetta;
            this.useSocial = social;
            if (fantagazzetta == true || gazzetta == true || social == true) useDefaultSources = false;
        } catch (Exception e) {

        }
    }

    public String getSources() {

        List<String> sources = new ArrayList<>();

        if (useCorriere == true) sources.add("corriere");
        if (useFantagazzetta == true) sources.add("fantagazzetta");
        if (useGazzetta == true) sources.add("gazzetta");
        if (useSocial == true) sources.add("social");

        // Example: Corriere and social enabled give "corriere,social". With none enabled, the
        // result is an empty string.
        String sourcesString = String.join(",", sources);
        return sourcesString;
    }

    public AgeRange getAgeRange() {
        return ageRange;
    }

    private AgeRange ageRange = AgeRange.all;

    private String startDate = null;
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    private String endDate = null;
    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setAgeRange(AgeRange ageRange) {
        this.ageRange = ageRange;
    }

    public Integer getCredits() {
        return credits;
    }

    public void setCredits(Integer credits) {
        this.credits = credits;
        creditsValid = !isFieldValid(LeagueField.credits);
    }

    private Integer credits = 500;


    // I flag *Valid valgono true quando il campo NON supera la validazione
    private boolean leagueNameValid = false;
    public boolean isLeagueNameValid() {
        return leagueNameValid;
    }

    private boolean teamNameValid = false;
    public boolean isTeamNameValid() {
        return teamNameValid;
    }
    private boolean passwordValid = false;
    private boolean notesValid = false;
    private boolean creditsValid = false;

    public boolean isCreditsValid() {
        return creditsValid;
    }

    /**
     * Step 2 and any other step number always pass.
     */
    public boolean isStepValid(int step) {
        if (step==1) return isStep1Valid();
        if (step==2) return isStep2Valid();
        if (step==3) return isStep3Valid();
        return true;
    }

    private boolean isStep1Valid() {
        if (isFieldValid(LeagueField.leagueName)==false) return false;
        if (isFieldValid(LeagueField.teamName)==false) return false;
        if (isFieldValid(LeagueField.credits)==false) return false;
        return true;
    }

    private boolean isStep2Valid() {
        return true;
    }

    /**
     * isFieldValid has no rule for password or notes, so this step always passes.
     */
    private boolean isStep3Valid() {
        if (isFieldValid(LeagueField.password)==false) return false;
        if (isFieldValid(LeagueField.notes)==false) return false;
        return true;
    }

    private boolean isFieldValid(LeagueField field) {
        if (field == LeagueField.leagueName) {
            // Names are checked after trimming, so "  a " fails and "ab" passes.
            if (leagueName == null || leagueName.trim().length() < 2) return false;
        } else if (field == LeagueField.teamName) {
            if (teamName == null || teamName.trim().length() < 2) return false;
        } else if (field == LeagueField.credits) {
            // Credits must be present and between 0 and 1,000,000 inclusive. The default of 500
            // passes.
            if (credits == null ) return false;
            if (credits < 0) return false;
            if (credits > 1000000) return false;
        }
        return true;
    }

}
