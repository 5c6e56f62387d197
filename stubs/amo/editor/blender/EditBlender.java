// Stand-in for the host program: does its part for the plug-in and no more. It loads the plug-in
// config, merges each record of a tab-separated file into a template, writes one output file per
// record and hands each document, then the list, to WsDataConsumer.
package amo.editor.blender;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.MergingList;
import amo.plugin.vendors.clicksend.editor.blender.model.WsDataConsumer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EditBlender
{
    /**
     * @param args config.properties, template, records.tsv (header row: variable names), output folder
     */
    public static void main(String[] args) throws IOException
    {
        if (args.length != 4) {
            System.err.println("usage: EditBlender <config.properties> <template> <records.tsv> <output folder>");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            properties.load(reader);
        }
        WsDataConsumer consumer = new WsDataConsumer();
        consumer.setConfig(config(properties));

        String template = Files.readString(Path.of(args[1]));
        List<String> records = Files.readAllLines(Path.of(args[2]));
        String[] names = records.get(0).split("\t");
        File outputFolder = new File(args[3]);
        outputFolder.mkdirs();
        for (int row = 1; row < records.size(); row++) {
            String[] values = records.get(row).split("\t", -1);
            Map<String, String> record = new HashMap<>();
            String document = template;
            for (int i = 0; i < names.length; i++) {
                String value = i < values.length ? values[i] : "";
                record.put(names[i], value);
                document = document.replace("${" + names[i] + "}", value);
            }
            File outputFile = new File(outputFolder, "document-" + row + ".txt");
            Files.writeString(outputFile.toPath(), document, Charset.defaultCharset());
            System.out.println(outputFile.getName() + ": " + consumer.setConsumed(record::get, outputFile, true));
        }
        System.out.println("list: " + consumer.setConsumed(new MergingList(), outputFolder, true));
    }

    /**
     * The plug-in config as the host hands it in, read from properties
     */
    public static AbstractConfig config(Properties properties)
    {
        return new AbstractConfig() {
            @Override
            public String getValue(String key)
            {
                return properties.getProperty(key);
            }
        };
    }
}
