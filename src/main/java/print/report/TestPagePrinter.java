/*
 * Prints a printer test page between the init and deinit codes. The page holds ruler lines for
 * normal and condensed text, letters with accented characters and symbols, and one sample line per
 * style. It ends with either numbered lines for measuring page length or a set number of blank
 * feeds.
 */
package print.report;

import android.content.Context;

import com.mayer.esale3.R;

import java.io.IOException;

import print.LineSpacing;
import print.Printable;
import print.PrinterCommand;

final class TestPagePrinter extends DocumentPrinter {
  TestPagePrinter(Context context) {
    super(context);
  }

  @Override
  protected void printBody(Printable printable) throws IOException {
    writeControlCode(PrinterCommand.CTRL_INIT);

    // Line spacing
    if (settings.lineSpacing == LineSpacing.DOUBLE &&
            settings.hasCommand(PrinterCommand.INTERLINE_DOUBLE))
    {
      applyStyle(PrinterCommand.INTERLINE_DOUBLE);
    } else {
      applyStyle(PrinterCommand.INTERLINE_SINGLE);
    }

    // An 80-character ruler in which each | closes a group of ten; the condensed ruler below runs
    // to 132.
    writeLine(                   "123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|");
    writeStyledLine("123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|12",
            null,
            PrinterCommand.STYLE_CONDENSED);

    writeLine(                   "abcdefghijklmnopqrstuvwxyz ąćęłńóśżź");
    writeLine(                   "ABCDEFGHIJKLMNOPQRSTUVWXYZ ĄĆĘŁŃÓŚŻŹ");
    writeLine(                   "~@#$%^&*?!+-=_|.,:;<>(){}[]/\\`'\"");
    newLine();

    writeLine(getString(R.string.print_text_normal));
    writeStyledLine(getString(R.string.print_text_bold), null, PrinterCommand.STYLE_BOLD);
    writeStyledLine(getString(R.string.print_text_wide), null, PrinterCommand.STYLE_WIDE);
    writeStyledLine(getString(R.string.print_text_condensed), null, PrinterCommand.STYLE_CONDENSED);
    newLine();

    // Line feeds
    int feeds = settings.pageHeight;

    // Numbers every line from lineIndex + 1 up to 99, to measure the page length. settings.pageHeight
    // is zeroed while these lines are written and then restored, so the stored setting is
    // unchanged afterwards.
    if (feeds > 0) {
      settings.pageHeight = 0;
      // The pre-increment in the condition starts numbering at lineIndex + 1 and stops after 99.
      // With lineIndex 20 it writes 21 to 99; with lineIndex at 99 or more it writes nothing.
      for (int i = lineIndex; ++i < 100;) writeText(i + ":\r\n");
      settings.pageHeight = feeds;
    } else if (settings.pageFeed > 0) {
      // With no positive page height, pageFeed blank lines are fed instead; zero feeds nothing.
      for (int i = 0; i < settings.pageFeed; i++) newLine();
    }

    writeControlCode(PrinterCommand.CTRL_DEINIT);
  }
}
