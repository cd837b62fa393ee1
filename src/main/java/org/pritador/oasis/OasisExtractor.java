package org.pritador.oasis;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 * 
 * <p>
 * Oasis raw file data extraction.
 * </p>
 * <p>
 * Extracts data from the raw ASCII download format used by the instruments to
 * individual files for each can/day/hour.
 * </p>
 * <p>
 * Runs the extract script in /oasis/bin/extract.
 * </p>
 * 
 * @see <b>extract</b>
 * 
 */
public class OasisExtractor {
    private File home, cfg;

    private String can;

    private int start, end;

    public OasisExtractor(String cfg_, String home_, int start_, int end_) {
        cfg = new File(cfg_);
        home = new File(home_);
        start = start_;
        end = end_;
    }

    public void start() throws InterruptedException {
        StringTokenizer st = new StringTokenizer(cfg.getName());
        // The can name is the config file name up to its first '.', so "m1.cfg" gives "m1"; it
        // prefixes every output file name.
        String can = st.nextToken(".");
        String cfgP = cfg.getAbsolutePath();
        String filePath = home.getAbsolutePath();

        // Format the hour
        NumberFormat nf = NumberFormat.getInstance();
        // Hours are printed with exactly two digits, so 7 becomes "07" and the file name reads
        // "m1.123.07".
        nf.setMinimumIntegerDigits(2);
        nf.setMaximumIntegerDigits(2);
        nf.setMaximumFractionDigits(0);

        // Both dates are inclusive, and each date gets 24 runs; if start is greater than end,
        // nothing runs.
        for (int date = start; date <= end; date++) {
            for (int hour = 0; hour < 24; hour++) {
                String hourS = nf.format(hour);
                System.out.println(can + "." + date + "." + hourS + ": ");
                try {
                    // The command is split on spaces, so the config and home paths must not
                    // contain spaces; each run's output is printed, its errors go to stderr, and
                    // it is waited for before the next hour starts.
                    Process p = new ProcessBuilder(("nice /oasis/bin/extract -y 1 -i specprr" + " -c "
                            + cfgP + " " + filePath + "/" + can + "." + date
                            + "." + hourS).split(" "))
                            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                    p.getOutputStream().close();
                    p.getInputStream().transferTo(System.out);
                    p.getInputStream().close();
                    p.waitFor();
                } catch (IOException e) {
                    // A failure to launch one hour is printed, and the loop moves on to the next
                    // hour.
                    e.printStackTrace();
                }
            }// for each hour
        }// for each date
    }// start

    public static void main(String[] args) throws InterruptedException {
        OasisExtractor extractor;
        String useage = "\n Use as:"
            + "java OasisExtractor cfgFile directory startDate endDate";
        switch (args.length) {
        // Both dates must be integers, or parseInt throws NumberFormatException.
        case 4:
            extractor = new OasisExtractor(args[0], args[1], Integer.parseInt(args[2]),
                Integer.parseInt(args[3]));
            extractor.start();
            break;
        default:
            System.out.println(useage);
            break;
        }
    }
}
