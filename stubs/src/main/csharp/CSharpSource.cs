// Part of the stand-ins of StyleCop's executor and of RAËX (.NET analysis tools that no registry here
// serves): reads the file listing that the server hands to the tools and the code of the listed C# files.
using System.Collections.Generic;
using System.IO;
using System.Text;

/// <summary>
/// A C# file as the stand-ins check it: its lines and the same lines with comments and the contents of
/// string and character literals blanked out, so that text checks only see code.
/// </summary>
public class CSharpSource
{
	/// <summary>The path of the file.</summary>
	public readonly string Path;

	/// <summary>The lines of the file.</summary>
	public readonly string[] Lines;

	/// <summary>The lines with comments and literal contents replaced by spaces.</summary>
	public readonly string[] Code;

	/// <summary>Reads the file.</summary>
	public CSharpSource(string path)
	{
		Path = path;
		Lines = File.ReadAllText(path).Replace("\r\n", "\n").Split('\n');
		Code = BlankCommentsAndLiterals(Lines);
	}

	/// <summary>Returns the files of a listing (one path a line).</summary>
	public static List<CSharpSource> ReadListing(string listing)
	{
		List<CSharpSource> sources = new List<CSharpSource>();
		foreach (string line in File.ReadAllLines(listing))
		{
			if (line.Trim().Length > 0)
			{
				sources.Add(new CSharpSource(line.Trim()));
			}
		}
		return sources;
	}

	/// <summary>
	/// Replaces comments and the contents of literals by spaces (column positions stay); block comments and
	/// verbatim strings may span lines.
	/// </summary>
	private static string[] BlankCommentsAndLiterals(string[] lines)
	{
		string[] code = new string[lines.Length];
		// the construct open at the end of the previous line: none, block comment, verbatim string
		char open = ' ';
		for (int i = 0; i < lines.Length; i++)
		{
			string line = lines[i];
			StringBuilder result = new StringBuilder(line);
			for (int j = 0; j < line.Length; j++)
			{
				char c = line[j];
				char next = j + 1 < line.Length ? line[j + 1] : '\0';
				if (open == '*')
				{
					result[j] = ' ';
					if (c == '*' && next == '/')
					{
						result[j + 1] = ' ';
						j++;
						open = ' ';
					}
				}
				else if (open == '@' || open == '"' || open == '\'')
				{
					if (c == '\\' && open != '@')
					{
						result[j] = ' ';
						if (j + 1 < line.Length)
						{
							result[j + 1] = ' ';
						}
						j++;
					}
					else if (c == '"' && open == '@' && next == '"')
					{
						result[j] = ' ';
						result[j + 1] = ' ';
						j++;
					}
					else if (c == (open == '\'' ? '\'' : '"'))
					{
						open = ' ';
					}
					else
					{
						result[j] = ' ';
					}
				}
				else if (c == '/' && next == '/')
				{
					for (int k = j; k < line.Length; k++)
					{
						result[k] = ' ';
					}
					break;
				}
				else if (c == '/' && next == '*')
				{
					result[j] = ' ';
					result[j + 1] = ' ';
					j++;
					open = '*';
				}
				else if (c == '@' && next == '"')
				{
					j++;
					open = '@';
				}
				else if (c == '"' || c == '\'')
				{
					open = c;
				}
			}
			if (open == '"' || open == '\'')
			{
				// a regular literal ends with its line
				open = ' ';
			}
			code[i] = result.ToString();
		}
		return code;
	}
}
