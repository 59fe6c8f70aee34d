package eu.galvivo.creator.mobile;

import java.util.ArrayList;
import java.util.List;

/** Prepares text for speech: strips code blocks, links and control characters, then splits it into chunks. */
public final class SpeechText {
    private SpeechText() {}

    /** Falls back to Dutch for anything other than English or Polish. */
    public static String language(String value) {
        return "en".equals(value) || "pl".equals(value) ? value : "nl";
    }

    public static List<String> chunks(String raw, float rate) {
        String text = raw.replaceAll("(?s)```.*?```", "").replaceAll("https?://\\S+", "")
                .replaceAll("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]", "").trim();
        if (text.length() > 6000) text = text.substring(0, 6000);
        List<String> result = new ArrayList<>();
        int target = rate < 0.8f ? 80 : 140;
        while (!text.isEmpty()) {
            int size = Math.min(target, text.length());
            if (size < text.length() && Character.isHighSurrogate(text.charAt(size - 1))) size--;
            int space = text.lastIndexOf(' ', size);
            if (size < text.length() && space > size / 2) size = space;
            String chunk = text.substring(0, size).trim();
            if (!chunk.isEmpty()) result.add(chunk);
            text = text.substring(size).trim();
        }
        return result;
    }

    public static String[] voices(String value) {
        return switch (language(value)) {
            case "en" -> new String[]{"en_US-john-medium", "en_US-ljspeech-medium"};
            case "pl" -> new String[]{"pl_PL-darkman-medium", "pl_PL-gosia-medium"};
            default -> new String[]{"nl_NL-pim-medium", "nl_BE-nathalie-medium"};
        };
    }

    public static String[] names(String value) {
        return switch (language(value)) {
            case "en" -> new String[]{"John · Male", "LJ · Female"};
            case "pl" -> new String[]{"Darkman · Męski", "Gosia · Żeński"};
            default -> new String[]{"Pim · Man", "Nathalie · Vrouw"};
        };
    }
}
