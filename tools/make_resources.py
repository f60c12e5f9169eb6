#!/usr/bin/env python3
"""Makes every data, art and music file of src/main/resources: runs the three scripts beside it."""
import os, runpy

HERE = os.path.dirname(os.path.abspath(__file__))
for name in ('res_strings.py', 'res_maps.py', 'res_art.py'):
    runpy.run_path(os.path.join(HERE, name), run_name='__main__')
